/*
 * Shows the advert layout and reports both ways it can close, the close icon or a cancel, to an
 * optional IDialogListener through onDismiss.
 */
package com.torneno.qxh.fragment.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.torneno.qxh.R;
import com.torneno.qxh.listener.IDialogListener;

/**
 * 广告弹窗
 */
public class AdvertDialogFragment extends BaseDialogFragment {


    private IDialogListener dialogListener;

    public void setDialogListener(IDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    protected View setContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_advert, null);
        // The close button goes through the overridden dismiss and the back key through onCancel,
        // so the listener is told either way.
        view.findViewById(R.id.iv_no_need_book).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void dismiss() {
        // The listener runs after the base dismiss, which falls back to dismissAllowingStateLoss
        // if a normal dismiss throws.
        super.dismiss();
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Cancelling does not go through dismiss(), and the base keeps outside-touch cancel off,
        // so this path covers the back key.
        super.onCancel(dialog);
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }
}
