/*
 * A ViewPager whose swiping stays off until setCanMove(true) is called, while every touch-down is
 * still reported to ProtectEyeModuleUtils. Interception is left to ViewPager, so child views keep
 * receiving touches.
 */
package com.torneno.qxh.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.torneno.qxh.utils.ProtectEyeModuleUtils;

public class AutoViewPager extends ViewPager {
    /**
     * Defaults to false, so a new pager ignores swipe gestures.
     */
    private boolean canMove;

    private Context context;
    public AutoViewPager(@NonNull Context context) {
        this(context,null);

    }

    public AutoViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public void setCanMove(boolean canMove) {
        this.canMove = canMove;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction()==MotionEvent.ACTION_DOWN){
            // Requires the view to be created with an Activity context; any other Context makes
            // this cast throw on the first touch.
            ProtectEyeModuleUtils.getInstance().touchWindow((Activity) context,null);// 触摸防护罩事件
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        //如果是可以移动的，则使用viewpager本身的滑动，否则不处理当前事件
        if (canMove) {
            return super.onTouchEvent(ev);
        } else {
            // Returning false declines the gesture, so ViewPager's own drag handling never runs.
            return false;
        }
    }
}
