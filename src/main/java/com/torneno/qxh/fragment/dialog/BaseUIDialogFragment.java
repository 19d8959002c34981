/*
 * Builds the shared dialog with a title, an image, a bottom text and a close icon on top of
 * BaseDialogFragment. Title and text can be set before or after the views exist: the setters store
 * the value, and initView applies the stored values once the layout is inflated. Subclasses push
 * the image and toggle the bottom text after the dialog has been created.
 */
package com.torneno.qxh.fragment.dialog;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torneno.qxh.R;
import com.torneno.qxh.audiotips.ClickAudioListener;
import com.torneno.qxh.utils.ScreenUtil;

/**
 * 通用图文弹窗布局
 */
public class BaseUIDialogFragment extends BaseDialogFragment {


    private String title;
    private String content;
    private View root;
    private TextView tvTitle;
    private ImageView ivContent;
    private TextView tvContent;

    private ImageView ivClose;


    @Override
    protected View setContentView() {
        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_base_ui, null);
        initView();
        return root;
    }

    private void initView() {
        tvTitle = root.findViewById(R.id.tv_title);
        ivContent = root.findViewById(R.id.iv_content);
        tvContent = root.findViewById(R.id.tv_content);
        ivClose = root.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View view) {
                dismiss();
            }
        });
        // Applies any title or text that was stored before the dialog was created.
        setTitle();
        setContent();
    }

    public void setTvTitle(String title) {
        this.title = title;
        setTitle();
    }

    private void setTitle() {
        // Before initView, tvTitle is null, so only the field is stored and initView applies it
        // later.
        if (tvTitle != null && !tvTitle.getText().equals(title)) {
            tvTitle.setText(title);
        }
    }

    public void setTvContent(String content) {
        this.content = content;
        setContent();
    }

    private void setContent() {
        if (tvContent != null && !tvContent.getText().equals(content)) {
            tvContent.setText(content);
        }
    }

    public void setIvContent(Bitmap bitmap) {
        // The bitmap is not stored, so an image passed before the views exist is dropped and must
        // be set again.
        if (ivContent != null) {
            ivContent.setImageBitmap(bitmap);
        }
    }

    /**
     * 显示底下的说明
     */
    protected void showOrHideBottomText(boolean isShow) {
        if (tvContent == null && ivContent == null) {
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) ivContent.getLayoutParams();
        if (isShow) {
            // Bottom margins change only in portrait: 10dp below the image when the text shows and
            // 25dp when it is hidden; landscape keeps the layout's own margin.
            if (!ScreenUtil.isLand(getContext())) {
                layoutParams.setMargins(0, 0, 0, ScreenUtil.dip2px(getContext(), 10));
            }
            tvContent.setVisibility(View.VISIBLE);
        } else {
            if (!ScreenUtil.isLand(getContext())) {
                layoutParams.setMargins(0, 0, 0, ScreenUtil.dip2px(getContext(), 25));
            }
            tvContent.setVisibility(View.GONE);
        }
        ivContent.setLayoutParams(layoutParams);
    }

    @Override
    protected boolean isCancelAdapt() {
        //有图片资源，进行AutoSize适配
        return false;
    }
}
