/*
 * Shows a payment result with a title, a message and a success or failure icon, and reports
 * through ClickListener when OK is tapped. Callers pass the title and content with setTitle and
 * setContent before the view is built. initView then copies them into the views and picks the icon
 * by comparing the title with the payment-succeeded text. After that, setTvTitle and setTvContent
 * change the text in place but leave the icon unchanged.
 */
package com.torneno.qxh.fragment.dialog;

import android.app.Dialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.R;

/**
 * 支付结果弹框
 */
public class PayResultDialogFragment extends BaseDialogFragment {
    private ClickListener clickListener;
    private TextView tvContent, tvTitle;
    private ImageView ivResult;
    private String content, title;

    @Override
    protected View setContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_pay_success, null);
        initView(view);
        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    boolean canSetWidth() {
        return false;
    }

    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void setIvImage(String title) {
        if (ivResult == null) {
            return;
        }
        // Only an exact match with the payment-succeeded text shows the success icon, and null or
        // any other title shows the failure icon.
        if ("支付成功".equals(title)) {
            ivResult.setImageResource(R.mipmap.ic_pay_success);
        } else {
            ivResult.setImageResource(R.mipmap.ic_pay_failure);
        }
    }

    public void setTvContent(String content) {
        if (tvContent != null) {
            tvContent.setText(content);
        }
    }

    public void setTvTitle(String title) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
    }

    private void initView(View view) {
        TextView tvOk = view.findViewById(R.id.tv_ok);
        tvContent = view.findViewById(R.id.tv_content);
        tvTitle = view.findViewById(R.id.tv_title);
        ivResult = view.findViewById(R.id.iv_result);
        // Success is read back from the trimmed title currently shown, so a title changed later
        // with setTvTitle changes what onOk reports, and the dialog is not dismissed here.
        tvOk.setOnClickListener(v -> {
            if (clickListener != null) {
                if ("支付成功".equals(tvTitle.getText().toString().trim())) {
                    clickListener.onOk(true);
                } else {
                    clickListener.onOk(false);
                }
            }
        });
        setTvTitle(title);
        setTvContent(content);
        setIvImage(title);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Without an activity the metrics stay zero, so the portrait test below fails and only the
        // dim amount is changed.
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }
        if (dialog.getWindow() != null) {
            WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
            // In portrait the window takes 80% of the screen width, e.g. 720 px gives 576 px, and
            // in landscape the width is left as it was.
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                layoutParams.width = (int) (displayMetrics.widthPixels * 0.8f);
            }
            layoutParams.dimAmount = 0.7f;
            dialog.getWindow().setAttributes(layoutParams);
        }
    }

    @Override
    protected boolean isCancelAdapt() {
        return false;
    }

    public interface ClickListener {
        void onOk(boolean isSuccess);
    }

}
