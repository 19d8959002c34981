/*
 * Ties the SDK's parts to one app context: the constructor starts the base SDK and a
 * RecognizeImpl, and init sets up audio, assets and a download manager. Camera frames flow from
 * VTCameraCtrl into RecognizeImpl.onFrame; login goes through IBaseCloudService; download events
 * from RealVTDownload are relayed through mMainHandler to one IDownloadListener. Audio calls go to
 * the VTAudioCtrl singleton. init and exit are paired, exit undoing what init set up.
 */
package com.dravaren.vtbrsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.torneno.qxh.preview.VTCameraCtrl;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.VTServiceManager;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.callback.LoginCallback;
import com.dravaren.basesdk.utils.SharedPrefsUtils;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.base.AbstractVTDownload;
import com.dravaren.vtbrsdk.base.RealVTDownload;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.recognize.RecognizeImpl;
import com.dravaren.vtbrsdk.utils.AssetsUtils;
import com.dravaren.vtbrsdk.utils.LogUtils;

/**
 * The reading SDK as the app uses it: licence, camera, recognition, downloads and audio. Every
 * listener is called on the main thread.
 */
public class VTBRSDKManager {
    private static final String TAG = VTBRSDKManager.class.getSimpleName();

    private final Context mContext;
    /**
     * Login results and download events are posted through it so they reach the app on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final RecognizeImpl mRecognizeImpl;
    @Nullable
    private VTDownloadMgr mVTDownloadMgr;
    @Nullable
    private IDownloadListener mDownloadListener;
    @Nullable
    private VTCameraCtrl mCameraCtrl;

    public VTBRSDKManager(Context context) {
        mContext = context;
        // Base SDK first, then RecognizeImpl, which is built once and kept across init and exit.
        VTBaseSDKManagerExt.getInstance().initialize(context);
        mRecognizeImpl = new RecognizeImpl(context);
    }

    /**
     * Runs on every resume, after exit on the pause before.
     */
    public void init() {
        VTAudioCtrl.getInstance().init(mContext);
        AssetsUtils.init(mContext);
        // A new download manager bound to mDownloadCallback on each init; exit detaches it.
        mVTDownloadMgr = new VTDownloadMgr(new RealVTDownload(mContext, mDownloadCallback));
        // Prepare events call the listener directly here, not through mMainHandler like the other
        // download events.
        mRecognizeImpl.init(mVTDownloadMgr, bookId -> {
            if (mDownloadListener != null) {
                mDownloadListener.onDownloadPrepare(bookId, mRecognizeImpl.isCurrentBook(bookId));
            }
        });
    }

    public void setDownloadListener(IDownloadListener listener) {
        mDownloadListener = listener;
    }

    public void setFingerDetectListener(IFingerDetectListener listener) {
        mRecognizeImpl.setFingerDetectListener(listener);
    }

    public void setRecognizeListener(IRecognizeListener listener) {
        mRecognizeImpl.setRecognizeListener(listener);
    }

    public void setAudioStateListener(IAudioStateListener listener) {
        VTAudioCtrl.getInstance().registerAudioStateListener(listener);
    }

    /**
     * Logs in with the licence, or with the stored one when it is empty, and reports the result.
     */
    public void initialize(String license, IInitializeListener listener) {
        // TextUtils.isEmpty covers null and "", so either falls back to the stored licence; if
        // that is null too, login receives an empty string instead of null.
        String licence = TextUtils.isEmpty(license) ? SharedPrefsUtils.getLicense(mContext) : license;
        IBaseCloudService cloudService = VTServiceManager.getService(IBaseCloudService.class);
        cloudService.login(licence == null ? "" : licence, new LoginCallback() {
            @Override
            public void onLoginSuccess() {
                // Both outcomes are posted so the listener runs on the main thread whatever thread
                // login answers on.
                mMainHandler.post(listener::onInitSuccess);
            }

            @Override
            public void onLoginFail(int code, String msg) {
                LogUtils.w(TAG, "login: code=" + code + ", msg=" + msg);
                mMainHandler.post(() -> listener.onInitFail(code, msg));
            }
        });
    }

    /**
     * The device's activation code.
     */
    public String getQrCode() {
        return SharedPrefsUtils.getAppCode(mContext);
    }

    public void openCamera() {
        // Does nothing unless the context is an Activity, which VTCameraCtrl takes; the open
        // result is dropped.
        if (mContext instanceof Activity) {
            openCamera(new VTCameraCtrl((Activity) mContext));
        }
    }

    public boolean openCamera(VTCameraCtrl cameraCtrl) {
        // Opening a different controller closes the current one first; passing the same one again
        // skips closing and opens it again.
        if (mCameraCtrl != null && mCameraCtrl != cameraCtrl) {
            closeCamera();
        }
        mCameraCtrl = cameraCtrl;
        // mCameraCtrl is set before open and cleared on failure, so after a false return
        // closeCamera has nothing to close.
        if (!cameraCtrl.open(mRecognizeImpl::onFrame)) {
            mCameraCtrl = null;
            return false;
        }
        // RecognizeImpl gets the preview size only after a successful open.
        mRecognizeImpl.onCameraOpened(cameraCtrl.getPreviewWidth(), cameraCtrl.getPreviewHeight());
        return true;
    }

    public void closeCamera() {
        if (mCameraCtrl != null) {
            mCameraCtrl.close();
            mCameraCtrl = null;
        }
    }

    public void startRecognize() {
        mRecognizeImpl.setRecognizing(true);
    }

    public void stopRecognize() {
        mRecognizeImpl.setRecognizing(false);
    }

    public void reRecognize() {
        mRecognizeImpl.reRecognize();
    }

    public void setRecognizeImplBookId(int bookId) {
        mRecognizeImpl.setRecognizeImplBookId(bookId);
    }

    public void stopAllAudio() {
        VTAudioCtrl.getInstance().stopAllAudios();
    }

    public void pauseAllAudio() {
        VTAudioCtrl.getInstance().pauseAllAudios();
    }

    public void resumeAllAudio() {
        VTAudioCtrl.getInstance().resumeAllAudios();
    }

    public void releasePageAudio() {
        VTAudioCtrl.getInstance().releasePageAudio();
    }

    public boolean checkBookResExists(int bookId) {
        // The id is mapped through getResBookId before the check, e.g. if 12 maps to 7, the
        // resources of 7 are checked.
        return RecognizeImpl.checkBookResExists(mContext, mRecognizeImpl.getResBookId(bookId));
    }

    public boolean playPageAudio(int bookId, int pageId, int pageType) {
        return mRecognizeImpl.playPageAudio(bookId, pageId, pageType);
    }

    public void setFingerDetectMode(int mode) {
        mRecognizeImpl.setFingerDetectMode(mode);
    }

    public void setFingerDetectThre(float thre) {
        mRecognizeImpl.setFingerDetectThre(thre);
    }

    public void exit() {
        // Audio stops before VTAudioCtrl is released, the download manager is detached if init
        // ran, and listeners are cleared so queued download events are dropped by post.
        stopAllAudio();
        VTAudioCtrl.getInstance().release();
        if (mVTDownloadMgr != null) {
            mVTDownloadMgr.onDetach();
        }
        mDownloadListener = null;
        mRecognizeImpl.setRecognizeListener(null);
        mRecognizeImpl.setFingerDetectListener(null);
    }

    /**
     * Download events come on the download threads; they reach the app on the main thread.
     */
    private final AbstractVTDownload.IVTDownloadCallback mDownloadCallback = new AbstractVTDownload.IVTDownloadCallback() {
        @Override
        public void onStart(int bookId, int downloadType) {
            // Each event reads isCurrentBook when it runs on the main thread, not when the
            // download thread raised it.
            post(listener -> listener.onDownloadStart(bookId, mRecognizeImpl.isCurrentBook(bookId)));
        }

        @Override
        public void onProgress(int bookId, int progress, int downloadType) {
            post(listener -> listener.onDownloading(bookId, progress, mRecognizeImpl.isCurrentBook(bookId)));
        }

        @Override
        public void onComplete(int bookId, DownloaderInfo downloaderInfo, int downloadType) {
            post(listener -> listener.onDownloadEnd(bookId, mRecognizeImpl.isCurrentBook(bookId)));
        }

        @Override
        public void onError(int bookId, int errCode, DownloaderInfo downloaderInfo, int downloadType) {
            LogUtils.w(TAG, "download bookId=" + bookId + ", errCode=" + errCode);
            post(listener -> listener.onDownloadFail(bookId, mRecognizeImpl.isCurrentBook(bookId)));
        }

        // File size events are ignored.
        @Override
        public void onFileSize(int bookId, long fileSize, int downloadType) {
        }

        @Override
        public void onUnzipStart(int bookId, DownloaderInfo downloaderInfo, int downloadType) {
            post(listener -> listener.onUnzipStart(bookId, mRecognizeImpl.isCurrentBook(bookId)));
        }

        @Override
        public void onUnzipComplete(int bookId, DownloaderInfo downloaderInfo, int downloadType) {
            // Unlike the other events, this runs with no listener set too, so
            // RecognizeImpl.onBookResReady is always called before the listener hears of it.
            mMainHandler.post(() -> {
                mRecognizeImpl.onBookResReady(bookId);
                if (mDownloadListener != null) {
                    mDownloadListener.onUnzipComplete(bookId, mRecognizeImpl.isCurrentBook(bookId));
                }
            });
        }

        @Override
        public void onUnzipError(int bookId, String errMsg, DownloaderInfo downloaderInfo, int downloadType) {
            post(listener -> listener.onUnzipError(bookId, errMsg, mRecognizeImpl.isCurrentBook(bookId)));
        }
    };

    /**
     * Lets each callback name just the listener method; post supplies the null check and the hop
     * to the main thread.
     */
    private interface ListenerCall {
        void call(IDownloadListener listener);
    }

    /**
     * The listener is checked on the main thread at run time, so an event queued before exit or
     * setDownloadListener(null) is dropped, and one queued before a new listener is set goes to
     * the new one.
     */
    private void post(ListenerCall call) {
        mMainHandler.post(() -> {
            if (mDownloadListener != null) {
                call.call(mDownloadListener);
            }
        });
    }
}
