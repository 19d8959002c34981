/*
 * Shows, in the shared dialog layout, a QR code for the content passed to the three-argument
 * show(). Every onStart also sets a fixed title, shows the bottom text and sets the scan prompt.
 */
package com.torneno.qxh.fragment.dialog;

import android.graphics.Bitmap;

import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.QRCodeUtils;
import com.torneno.qxh.utils.ScreenUtil;

/**
 * 阅读记录二维码弹窗
 */
public class ReadRecordDialogFragment extends BaseUIDialogFragment {
	private static final String TAG = "ReadRecordDialogFragment";

	private String mInputContent;

	private String mContent;

	/**
	 * Cached across onStart calls and rebuilt only when the new content differs from mContent,
	 * which then records the content of the new bitmap.
	 */
	private Bitmap mReadRecordQRCodeBitmap;

	public void show(FragmentManager manager, String tag, String content) {
		show(manager, tag);
		this.mInputContent = content;
	}

	@Override
	public void onStart() {
		super.onStart();
		initReadRecordQRCode(mInputContent);
		setTvTitle("阅读记录二维码");
		showOrHideBottomText(true);
		setTvContent("扫一扫查看阅读报告");
	}

	private void initReadRecordQRCode(String content) {
		if (content == null) {
			// Null content is encoded as the literal text invalid url instead of failing.
			content = "invalid url";
		}
		if (mContent == null) {
			mContent = content;
		}
		LogUtils.i(TAG,"mContent = "+mContent);
		if (mReadRecordQRCodeBitmap == null) {
			// The bitmap is 400 by 400 dp, converted to pixels.
			mReadRecordQRCodeBitmap = QRCodeUtils.generateBitmap(getActivity(), content, ScreenUtil.dip2px(getActivity(), 400), ScreenUtil.dip2px(getActivity(), 400));
			setIvContent(mReadRecordQRCodeBitmap);
			mContent = content;
		}else if(!mContent.equals(content)){
			mReadRecordQRCodeBitmap = QRCodeUtils.generateBitmap(getActivity(), content, ScreenUtil.dip2px(getActivity(), 400), ScreenUtil.dip2px(getActivity(), 400));
			setIvContent(mReadRecordQRCodeBitmap);
			mContent = content;
		}else{
			// Each show inflates a new view, so the kept bitmap is put in again.
			setIvContent(mReadRecordQRCodeBitmap);
		}
	}

}
