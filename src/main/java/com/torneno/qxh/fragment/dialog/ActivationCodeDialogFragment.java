/*
 * Shows the user's activation code as a QR image inside the shared title-and-image dialog. Each
 * onStart loads the image. A bitmap the fragment already holds is reused. Otherwise a worker
 * thread reads qr_code.png from the app files directory, or, if that file is absent, encodes the
 * code stored in SharedPrefsUtil. The result arrives on the main thread and is cached in
 * mActivationCodeBitmap. onStop disposes a load still in flight, so no image arrives after the
 * dialog stops.
 */
package com.torneno.qxh.fragment.dialog;

import android.graphics.Bitmap;

import androidx.fragment.app.FragmentManager;

import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.utils.SharedPrefsUtil;
import com.torneno.qxh.view.zxing.QRCodeEncoder;
import com.dravaren.basesdk.common.utils.FileUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

/**
 * 显示激活码
 */
public class ActivationCodeDialogFragment extends BaseUIDialogFragment {
    private static final String TAG = ActivationCodeDialogFragment.class.getSimpleName();
    private String mInputContent;
    private Bitmap mActivationCodeBitmap;
    private Disposable mLoadDisposable;

    public void show(FragmentManager manager, String tag, String initContent) {
        show(manager, tag);
        // The show transaction is committed asynchronously, so this assignment still happens
        // before the dialog's lifecycle runs.
        mInputContent = initContent;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog views are built in onCreateDialog before onStart, so the image, the title and
        // the bottom text can all be set here.
        loadQrCode();
        //隐藏扫码内容
        showOrHideBottomText(false);
        setTvTitle("我的激活码");
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mLoadDisposable != null && !mLoadDisposable.isDisposed()) {
            mLoadDisposable.dispose();
        }
    }

    /**
     * 加载激活码二维码，本地已有图片时直接读取，否则根据激活码生成
     */
    private void loadQrCode() {
        if (mActivationCodeBitmap != null) {
            setIvContent(mActivationCodeBitmap);
            return;
        }
        String content = SharedPrefsUtil.getActivationCode(getContext());
        // RxJava 2 does not allow a null from map and turns it into an error, so a fragment with
        // no context ends in onError, which only logs.
        Observable.just(content).map(s -> {
            if (getContext() == null) {
                return null;
            }
            File file = new File(getContext().getFilesDir(), "qr_code.png");
            if (file.exists()) {
                return FileUtils.readFile2Bitmap(file.getPath());
            } else {
                return QRCodeEncoder.syncEncodeQRCode(content, ScreenUtil.dip2px(getContext(), 400));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Bitmap>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mLoadDisposable = d;
                    }

                    @Override
                    public void onNext(Bitmap bitmap) {
                        if (bitmap != null) {
                            mActivationCodeBitmap = bitmap;
                            setIvContent(mActivationCodeBitmap);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogUtils.e(TAG, "onError:" + e.getLocalizedMessage());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

}
