/*
 * Shows a square dialog with a tip line, a title and an HTML-formatted body, plus OK and cancel
 * buttons whose clicks go only to an IExpiredListener, so neither button dismisses the dialog
 * here. Callers must store text through setTipStr, setTitleStr and setContent before the first
 * show(). The views are looked up once, in onCreate, which runs during that first show(), and
 * every show() fills them with the stored texts. The isExpired flag set with setTitleStr decides
 * the cancel button label, whether show() plays the license system audio, and the value passed
 * back to onCancel.
 */
package com.torneno.qxh.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torneno.qxh.R;
import com.torneno.qxh.constant.SysAudioConstant;
import com.torneno.qxh.utils.AntiShakeUtils;
import com.torneno.qxh.utils.CustomTagHandler;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

/**
 * 系统签发鉴权failure激活出现的弹窗，或者一个用来展示html文本信息的弹窗
 */
public class ExpiredDialog extends Dialog {
    public final String TAG = ExpiredDialog.class.getSimpleName();

    private IExpiredListener mExpiredListener;

    private String tipStr;

    private String titleStr;

    private String contentStr;

    private TextView tvTitle, tvOk, tvCancel, tvTips, tvContent;
    private LinearLayout llMain;

    public ExpiredDialog(@NonNull Context context) {
        super(context, R.style.dialog);
    }

    public ExpiredDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ExpiredDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Set only through setTitleStr, so it stays false unless a caller passes true there.
     */
    private boolean isExpired;

    @Override
    public void show() {
        // super.show() runs first, so on the first call the dialog is created before the audio
        // starts, and the sound plays again on every show() while isExpired is true.
        super.show();
        // The dialog is reused, so the texts stored since the last show are put in again.
        tvCancel.setText(isExpired ? "退出App" : "取消");
        setTvTips(tipStr);
        setTvTitle(titleStr);
        setTvContent(contentStr);
        if (isExpired) {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_PLAY_LICENSE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 点击背景不消失
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dialog_expired);
        initView();
    }

    private void initView() {
        tvTips = (TextView) findViewById(R.id.tv_tips);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvContent = (TextView) findViewById(R.id.tv_content);
        tvOk = (TextView) findViewById(R.id.tv_ok);
        llMain = findViewById(R.id.ll_main);
        // Posted so it runs after llMain has been measured, since during onCreate the measured
        // height is still 0. The width is then set to that height to make the panel square, e.g. a
        // panel 300 px tall becomes 300 px wide.
        llMain.post(() -> {
            int height = llMain.getMeasuredHeight();
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) llMain.getLayoutParams();
            layoutParams.width = height;
            llMain.setLayoutParams(layoutParams);
        });
        tvCancel = (TextView) findViewById(R.id.tv_cancel);
        tvOk.setOnClickListener(v -> {
            if (AntiShakeUtils.isInvalidClick(v)) {
                return;
            }
            if (mExpiredListener != null) {
                mExpiredListener.onOk();
            }
        });
        tvCancel.setOnClickListener(v -> {
            if (mExpiredListener != null) {
                mExpiredListener.onCancel(isExpired);
            }
        });
        // In expired mode the cancel button reads as an exit-app action, and otherwise as a plain
        // cancel.
        if (isExpired) {
            tvCancel.setText("退出App");
        } else {
            tvCancel.setText("取消");
        }
        setTvTips(tipStr);
        setTvTitle(titleStr);
        setTvContent(contentStr);
        init();
    }

    private void init() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        DisplayMetrics metrics = ScreenUtil.getScreenSize(getContext());
        // Portrait screens get 80% of the width, e.g. 1080 px wide gives 864 px, while landscape
        // uses a fixed 317 dp. A dimAmount of 0.7 darkens what lies behind.
        if (metrics.widthPixels < metrics.heightPixels) {
            layoutParams.width = (int) (metrics.widthPixels * 0.8f);
        } else {
            layoutParams.width = ScreenUtil.dip2px(getContext(), 317);
        }
        layoutParams.dimAmount = 0.7f;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * 设置内容
     *
     * @param content
     */
    private void setTvContent(String content) {
        if (tvContent == null || TextUtils.isEmpty(content)) {
            return;
        }
        LogUtils.d(TAG, content);
        // Html passes tags it does not handle itself, such as the androidfont tag made by
        // handleHtmlStr, to the custom tag handler, which is built here with the red color list.
        Spanned span = Html.fromHtml(content, null, new CustomTagHandler(getContext(),
                getContext().getResources().getColorStateList(R.color.red)));
        tvContent.setText(span);
    }

    public void setContent(String content) {
        this.contentStr = handleHtmlStr(content);
    }

    public void setTipStr(String tip) {
        this.tipStr = tip;
    }

    public void setTitleStr(String title, boolean isExpired) {
        this.titleStr = title;
        this.isExpired = isExpired;
    }

    private String handleHtmlStr(String htmlStr) {
        // Removes double quotes and backslashes left from an escaped string, and also the literal
        // two-character sequences backslash-t and backslash-n (not real tab or newline
        // characters). It renames every span to androidfont, even inside plain text, e.g. <span
        // style=\"color:red\">hi</span> becomes <androidfont style=color:red>hi</androidfont>. A
        // null argument throws.
        String result = htmlStr.replaceAll("\"", "")
                .replaceAll("\\\\t", "")
                .replaceAll("\\\\n", "")
                .replaceAll("span", "androidfont")
                .replaceAll("\\\\", "");
        return result;
    }

    private void setTvTips(String tip) {
        if (tvTips != null) {
            // An empty or null tip falls back to the default reminder heading.
            if (!TextUtils.isEmpty(tip)) {
                tvTips.setText(tip);
            } else {
                tvTips.setText("温馨提示");
            }
        }
    }


    private void setTvTitle(String msg) {
        if (tvTitle == null) {
            return;
        }
        tvTitle.setText(msg);
    }

    public void setmExpiredListener(IExpiredListener mExpiredListener) {
        this.mExpiredListener = mExpiredListener;
    }

    public interface IExpiredListener {
        void onOk();

        void onCancel(boolean isExpired);
    }

}
