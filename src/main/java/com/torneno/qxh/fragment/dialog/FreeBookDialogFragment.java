/*
 * Inflates the free-book QR code layout and returns it as the dialog content, with the close icon
 * wired to dismiss this fragment.
 */
package com.torneno.qxh.fragment.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneno.qxh.R;
import com.torneno.qxh.audiotips.ClickAudioListener;

/**
 * 赠送图书的二维码弹窗
 */
public class FreeBookDialogFragment extends BaseDialogFragment {
    private static final String TAG = "FreeBookDialogFragment";
    private ImageView ivQrCode;
    private TextView tvFreeBookBottom;
    private TextView tvFreeBookTitle;

    @Override
    protected View setContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_free_book, null);
        initChildView(view);
        ImageView imageView = view.findViewById(R.id.iv_close);
        // The click is handled in ClickAudioListener's click() rather than in onClick, and it only
        // dismisses this fragment.
        imageView.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                FreeBookDialogFragment.this.dismiss();
            }
        });
        return view;
    }

    private void initChildView(View view) {
        ivQrCode = view.findViewById(R.id.iv_readRecord_qrCode);
        tvFreeBookBottom = view.findViewById(R.id.tv_free_book_bottom);
        tvFreeBookTitle = view.findViewById(R.id.tv_free_book_title);
    }

    @Override
    protected boolean isCancelAdapt() {
        return false;
    }
}
