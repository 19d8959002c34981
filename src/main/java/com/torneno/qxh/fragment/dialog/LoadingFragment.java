/*
 * Shows a small, undimmed loading spinner. onCreateDialog builds an AlertDialog around the
 * inflated layout and starts the rotation at once, then onStart sizes the window. Overriding
 * dismiss stops the animation before the fragment is removed. Both show and dismiss still work
 * after the host state is saved, and show ignores repeat calls while a fragment with the same tag
 * is already added.
 */
package com.torneno.qxh.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torneno.qxh.R;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;

/**
 * 数据加载弹窗
 */
public class LoadingFragment extends DialogFragment {
    public static final String TAG = "LoadingFragment";

    private ImageView ivLoadingMove;

    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_loading, null);
        initView(view);
        builder.setView(view);
        return builder.create();
    }

    private void initView(View view) {
        ivLoadingMove = view.findViewById(R.id.iv_loading_move);
        // The rotation starts as soon as the view is built, before the dialog is on screen.
        rotate();
    }

    /**
     * 已添加时不重复添加，并允许状态丢失地提交，避免崩溃
     *
     * @param manager FragmentManager
     * @param tag     String
     */
    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        // If a fragment with this tag is already added, a second show() returns without adding
        // this one, so only one spinner per tag is ever added.
        if (fragment != null && fragment.isAdded()) {
            return;
        }
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Allowing state loss avoids the IllegalStateException that commit() throws after
            // onSaveInstanceState, and any other failure is only logged.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            LogUtils.e(TAG, "show:" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.transparent);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            // The window is a fixed 55 by 100 dp with a transparent background, and dimAmount 0
            // leaves the screen behind it undarkened.
            layoutParams.width = ScreenUtil.dip2px(getActivity(), 55);
            layoutParams.height = ScreenUtil.dip2px(getActivity(), 100);
            layoutParams.dimAmount = 0;
            window.setAttributes(layoutParams);
        }
    }

    private void rotate() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.loading_rotate);
        LinearInterpolator interpolator = new LinearInterpolator();
        // A linear interpolator keeps the spin speed constant, with no easing at the ends of each
        // cycle.
        animation.setInterpolator(interpolator);
        ivLoadingMove.startAnimation(animation);
    }

    @Override
    public void dismiss() {
        try {
            if (ivLoadingMove != null) {
                ivLoadingMove.clearAnimation();
            }
            // Clearing the animation first stops the rotation. dismissAllowingStateLoss lets this
            // run even after state is saved, and exceptions are logged, not thrown.
            super.dismissAllowingStateLoss();
        } catch (Exception e) {
            LogUtils.e(TAG, e.getLocalizedMessage());
        }

    }
}
