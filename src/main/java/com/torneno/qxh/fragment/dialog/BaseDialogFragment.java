/*
 * Shared base for the app's dialogs: a subclass supplies only the content view, and the base wraps
 * it in an AlertDialog. On every start it sizes and dims the window and hides the bottom UI. show
 * skips the add when a fragment under the same tag is already added with its dialog showing. Both
 * show and dismiss tolerate calls made after the host state is saved. Subclasses adjust the
 * behaviour by overriding canSetWidth, getCanceledOnTouchOutSide and isCancelAdapt, or by passing
 * a theme through setDialogStyle.
 */
package com.torneno.qxh.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.utils.ViewUtil;

import me.jessyan.autosize.AutoSize;

public abstract class BaseDialogFragment extends DialogFragment {

    public final String TAG = this.getClass().getSimpleName();

    /**
     * Zero means no theme is passed, and AlertDialog.Builder uses its default.
     */
    private int dialogStyle = 0;

    protected abstract View setContentView();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Only a showing dialog under the same tag blocks the add; a fragment that is added but
        // not showing does not, so a second instance is then added under that tag.
        DialogFragment fragment = (DialogFragment) manager.findFragmentByTag(tag);
        if (fragment != null && fragment.isAdded() && fragment.getDialog() != null && fragment.getDialog().isShowing()) {
            return;
        }
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            // Allowing state loss lets show be called after onSaveInstanceState without an
            // IllegalStateException; any other failure is only logged.
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
            LogUtils.e(TAG, "show:" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        ViewUtil.hideBottomUIMenu(window);
        dialog.setCanceledOnTouchOutside(getCanceledOnTouchOutSide());
        if (canSetWidth()) {
            DisplayMetrics dm = new DisplayMetrics();
            if (getActivity() != null) {
                // Without an activity, dm stays all zero; 0 < 0 is false, so the width falls back
                // to WRAP_CONTENT.
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            }
            if (window != null) {
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                if (dm.widthPixels < dm.heightPixels) {
                    lp.width = ScreenUtil.dip2px(getContext(), 282);
                } else {
                    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                }
                lp.dimAmount = 0.7f;
                dialog.getWindow().setAttributes(lp);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder;
        if (isCancelAdapt()) {
            // By default, AutoSize adaptation is cancelled for the activity before the content
            // view is inflated; subclasses with images return false to keep it.
            AutoSize.cancelAdapt(getActivity());
        }
        if (getDialogStyle() != 0) {
            builder = new AlertDialog.Builder(getActivity(), getDialogStyle());
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        // onCreateDialog calls setContentView once for each dialog it creates, so a subclass
        // builds fresh views here.
        View view = setContentView();
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            super.dismissAllowingStateLoss();
            LogUtils.e(TAG, e.getLocalizedMessage());
        }
    }

    private int getDialogStyle() {
        return dialogStyle;
    }

    void setDialogStyle(int dialogStyle) {
        this.dialogStyle = dialogStyle;
    }

    //设置宽度(横屏宽度为内容宽度，竖屏为固定宽度)
    boolean canSetWidth() {
        return true;
    }

    //获取点击布局外是否被关闭
    boolean getCanceledOnTouchOutSide() {
        return false;
    }

    protected boolean isCancelAdapt() {
        return true;
    }
}
