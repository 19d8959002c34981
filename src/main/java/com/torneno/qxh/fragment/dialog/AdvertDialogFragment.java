package com.torneno.qxh.fragment.dialog;

import android.view.LayoutInflater;
import android.view.View;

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
        // Every dismiss path goes through the overridden dismiss, so the listener is always told.
        view.findViewById(R.id.iv_no_need_book).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void dismiss() {
        // The listener is called after the dialog is dismissed, including when the close button is
        // used.
        super.dismiss();
        if (dialogListener != null) {
            dialogListener.onDismiss();
        }
    }
}
