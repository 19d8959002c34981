/*
 * Shows a guide image dialog that its close icon dismisses. It implements AndroidAutoSize's
 * CustomAdapt so its layout is scaled by screen height instead of by width.
 */
package com.torneno.qxh.fragment.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.R;
import com.torneno.qxh.utils.ScreenUtil;

import me.jessyan.autosize.internal.CustomAdapt;

/**
 * 引导弹窗
 */
public class GuideDialogFragment extends BaseDialogFragment implements CustomAdapt {

	/**
	 * Set only by the one-argument constructor, and getSizeInDp uses it to tell landscape from
	 * portrait; a dialog the system recreates with the no-argument constructor uses its activity.
	 */
	private Context mContext;

	public GuideDialogFragment() {
	}

	public GuideDialogFragment(Context context) {
		this.mContext = context;
	}

	@Override
	protected View setContentView() {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_guide, null);
		ImageView ivClose = view.findViewById(R.id.iv_close);
		ivClose.setOnClickListener(v -> {
			dismiss();
		});
		return view;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	@Override
	public float getSizeInDp() {
		// Because isBaseOnWidth is false, this is the design height in dp: 360 in landscape and
		// 640 in portrait.
		if (ScreenUtil.isLand(mContext != null ? mContext : getActivity())) {
			return 360;
		} else {
			return 640;
		}
	}

	@Override
	public boolean isBaseOnWidth() {
		return false;
	}

	@Override
	protected boolean isCancelAdapt() {
		return false;
	}
}
