/*
 * Shows an inflated layout as a square popup with a transparent background and a bottom animation
 * style. The constructor stores the layout id and the activity, inflates the view in initUp, and
 * then sizes the window in setPopupWindow from the activity's display. dismissPop closes it.
 */
package com.torneno.qxh.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.torneno.qxh.R;

public class CustomPopupWindow extends PopupWindow {
    private View mPopView;
    private float width = 200.0f;
    private float height = 200.0f;
    private Activity myContext;
    private int id = 0;
    /**
     * 类的提示tag
     */
    private static final String TAG = "CustomPopupWindow";

    public CustomPopupWindow(Activity context, int id, float width, float height) {
        super(context);
        this.id = id;
        myContext = context;
        // initUp reads the id field and setPopupWindow reads myContext, so both fields must be
        // assigned before these two calls.
        initUp(context);
        setPopupWindow();
        this.width = width;
        this.height = height;
    }

    /**
     * 初始化弹窗界面
     */
    private void initUp(final Activity activity) {
        // 获取弹窗视图
        mPopView = LayoutInflater.from(activity).inflate(id, null);
        mPopView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                Log.e("aaa", "onViewAttachedToWindow");
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });

    }

    /**
     * 设置弹窗的一些属性
     */
    private void setPopupWindow() {
        // 设置View
        this.setContentView(mPopView);

        int h = myContext.getWindowManager().getDefaultDisplay().getHeight();
        int w = myContext.getWindowManager().getDefaultDisplay().getWidth();

        // 宽高均取屏幕短边的一半
        int realW = (w <= h ? w : h) * 5 / 10;

        setWidth(realW);
        setHeight(realW);

        // 设置弹出窗口的动画和背景
        this.setAnimationStyle(R.style.window_bottom_anim_style);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * 关闭窗口
     */
    public void dismissPop() {
        this.dismiss();
    }


}
