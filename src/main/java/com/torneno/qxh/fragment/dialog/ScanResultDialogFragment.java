/*
 * Shows a small result dialog, an icon and a message for success or failure, with no dimming and a
 * fixed 113 dp width. isSuccess is stored before super.show() because initView reads it while
 * setContentView builds the view. Calling the inherited two-argument show() leaves isSuccess
 * false. onStart also keeps the navigation and status bars hidden while the dialog is up.
 */
package com.torneno.qxh.fragment.dialog;

import android.app.Dialog;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.R;
import com.torneno.qxh.utils.ScreenUtil;

/**
 * 扫描结果弹窗
 */
public class ScanResultDialogFragment extends BaseDialogFragment {
	private View rootView;
	private ImageView ivIcon;
	private TextView tvResult;
	private boolean isSuccess;

	public void show(FragmentManager manager, String tag, boolean isSuccess) {
		this.isSuccess = isSuccess;
		super.show(manager, tag);
	}

	@Override
	protected View setContentView() {
		rootView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_book_save_resourece_result, null);
		initView();
		return rootView;
	}

	private void initDialog() {
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (params != null) {
			params.windowAnimations = R.style.window_show_anim_style;//设置窗口内动画
			window.setAttributes(params);
		}
	}

	private void initView() {
		ivIcon = rootView.findViewById(R.id.iv_icon);
		tvResult = rootView.findViewById(R.id.tv_result);
		if (isSuccess) {
			setSuccessResult();
		} else {
			setFailure();
		}
	}

	private void setSuccessResult() {
		if (ivIcon != null) {
			ivIcon.setImageResource(R.mipmap.book_save_resource_ic_result);
		}

		if (tvResult != null) {
			tvResult.setText(getResources().getText(R.string.thanks_feedback));
		}
	}

	private void setFailure() {
		if (ivIcon != null) {
			ivIcon.setImageResource(R.mipmap.book_save_resource_ic_failure);
		}

		if (tvResult != null) {
			tvResult.setText(getResources().getText(R.string.feedback_failure));
		}
	}

	@Override
	public void onStart() {
		// The window stays unfocusable while super.onStart() shows it and the hide-navigation flag
		// is applied, and becomes focusable only afterwards. This way it is shown without taking
		// input focus before the bars are hidden.
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		super.onStart();
		if (getDialog().getWindow() != null) {
			hideBottomUIMenu(getDialog().getWindow());
		}
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		initDialog();
		Dialog dialog = getDialog();
		if (dialog != null) {
			// The width is 113 dp and dimAmount is 0, so the screen behind is not darkened.
			WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
			layoutParams.width = ScreenUtil.dip2px(getContext(), 113);
			layoutParams.dimAmount = 0f;
			dialog.getWindow().setAttributes(layoutParams);
		}
	}

	private void hideBottomUIMenu(Window window) {

		//隐藏虚拟按键
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		// 系统界面可见性变化时重新进入全屏
		window.getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> {
			int flag;
			int curApiVersion = android.os.Build.VERSION.SDK_INT;
			// From KitKat on, IMMERSIVE_STICKY lets bars that are swiped in hide again by
			// themselves, and older versions fall back to LOW_PROFILE.
			if (curApiVersion >= Build.VERSION_CODES.KITKAT) {
				flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			} else {
				flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
						| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
						| View.SYSTEM_UI_FLAG_LOW_PROFILE;
			}
			window.getDecorView().setSystemUiVisibility(flag);
		});

	}

	@Override
	boolean canSetWidth() {
		return false;
	}
}
