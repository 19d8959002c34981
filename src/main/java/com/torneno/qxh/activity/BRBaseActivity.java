/*
 * Runs the picture-book reading flow on top of VTBRSDKManager. onCreate builds the SDK manager,
 * the audio-tip helpers, the network monitor and the retry handler. onResume attaches this
 * activity as the SDK's recognize, finger, audio and download listener, and onPause detaches it
 * again. Licensing starts in initializeLicense: success saves the activation code and opens the
 * camera, and failure retries three times at once, then every 15 seconds. Recognition results set
 * the current book and page ids, which later choose the page audio played when a download or tip
 * audio ends. Every UI change goes through notifyUIChange, which reaches both the optional
 * IMainActivityListener and the subclass's changeUI.
 */
package com.torneno.qxh.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.torneno.qxh.AppActivityMgr;
import com.torneno.qxh.audiotips.AppAudioTips;
import com.torneno.qxh.audiotips.BookPredictTips;
import com.torneno.qxh.audiotips.DownloadAudioTips;
import com.torneno.qxh.audiotips.RecognizeAudioTips;
import com.torneno.qxh.constant.SysAudioConstant;
import com.torneno.qxh.entity.SimilarBooks;
import com.torneno.qxh.listener.IMainActivityListener;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.NetworkMonitor;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.utils.SharedPrefsUtil;
import com.torneno.qxh.utils.WeakNetwork;
import com.torneno.qxh.view.zxing.QRCodeEncoder;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;
import com.dravaren.basesdk.service.loc.impl.alg.Point2f;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.dravaren.vtbrsdk.VTBRSDKManager;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.listener.IDownloadListener;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IInitializeListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.recognize.BookReadingAudioWrapper;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses draw the UI through changeUI and showExpiredDialog. Everything else runs from SDK,
 * network and download callbacks that this base class registers itself.
 */
public abstract class BRBaseActivity extends BaseActivity implements IInitializeListener, IAudioStateListener, IRecognizeListener, IFingerDetectListener,
        NetworkMonitor.INetworkStateCallback {
    private static final String TAG = BRBaseActivity.class.getSimpleName();
    /**
     * Message id that onDownloadFail posts to DelayDownHandler with a one-second delay.
     */
    private static final int MSG_DELAY_DOWN = 1;
    public static final String LICENSE = "";
    protected Context mContext;

    protected VTBRSDKManager mVTBRSDKManager;

    /**
     * Only startApp sets this, after license init succeeds. onAvailable reads it to choose between
     * starting recognition and retrying the license.
     */
    protected boolean mInitFlag = false;
    protected BookPredictTips mBookPredictTips;
    protected DownloadAudioTips mDownloadAudioTips;
    protected RecognizeAudioTips mRecognizeAudioTips;
    protected AppAudioTips mAppAudioTips;
    protected NetworkMonitor mNetMonitor;
    protected WeakNetwork mWeakNetwork;
    private SimilarBooks mSimilarBooks;
    private BookReadingAudioWrapper bookReadingAudioWrapper;
    private IMainActivityListener mActivityListener;
    private DelayDownHandler delayDownHandler;
    /**
     * Set to -1 until the first recognition, so the first recognized book counts as new for any
     * real bookId.
     */
    protected int mCurBookId = -1, mCurPageId = -1, mCurPageType = -1;
    /**
     * Immediate license retries left in onInitFail. recoverInitCount sets it back to 3 when the
     * 15-second timer fires.
     */
    protected int retryInitCount = 3;
    /**
     * Reset on every initializeLicense call, so the elapsed time logged in onInitFail covers only
     * the latest attempt.
     */
    private long startTime = 0;
    @Nullable
    protected RecognizeEntity.BrsBean.DataBean.BookBean mBookInfo;
    /**
     * Two worker threads. Here they only encode and save the QR image off the calling thread.
     */
    private ExecutorService mExecutorService;
    /**
     * True while a foreground download is running. It silences HTTP error tips in onRecognizeFail
     * and makes handleNewPage play the download prompt. It is cleared on pause, on a new book, on
     * disconnect, at unzip end and in the delayed retry.
     */
    private boolean mIsDownloadForeground = false;
    /**
     * Holds the pending 15-second retry timer so dispose() can cancel it before another one is
     * scheduled.
     */
    private Disposable delayInitDisposable;

    /**
     * notifyUIChange passes codes below 8000 here, calling it directly on the caller's thread.
     * Unlike the listener path, it is not wrapped in runOnUiThread.
     */
    protected abstract void changeUI(int uiCode, int uiParam);
    public abstract void showExpiredDialog(boolean isLicense);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init only needs this activity, so calling it before mContext and the executor exist is
        // fine. Both are set before any license callback can use them.
        init();
        mContext = this;
        mExecutorService = Executors.newFixedThreadPool(2);
        LogUtils.d(TAG, "AppVersion: 1.0.1");
        LogUtils.d(TAG, "SDKVersion: 3.4.0");

        // Registers with AppActivityMgr, the app's shared activity registry.
        AppActivityMgr.getInstance().addActivity(this);
        bookReadingAudioWrapper = new BookReadingAudioWrapper();
        mSimilarBooks=new SimilarBooks();
    }


    /**
     * Creates the SDK manager and all helper objects once per activity. initSdk sets the udid type
     * on VTBRConfigure before any initialize call.
     */
    private void init() {
        // 统一放置全局初始化代码
        mVTBRSDKManager = new VTBRSDKManager(this);
        mNetMonitor = new NetworkMonitor(this);
        mDownloadAudioTips = new DownloadAudioTips();
        mAppAudioTips = new AppAudioTips();
        mRecognizeAudioTips = new RecognizeAudioTips();
        mBookPredictTips = new BookPredictTips();
        mWeakNetwork = new WeakNetwork(this);
        // Built during onCreate, on the main thread, so its delayed messages run on the main
        // looper.
        delayDownHandler = new DelayDownHandler(this);
        initSdk();
    }

    @Override
    protected void onResume() {
        LogUtils.d(TAG, "mInitFlag: " + mInitFlag);
        super.onResume();
        // Runs on every resume because onPause calls exit(). Listeners are attached again before
        // the network monitor is registered.
        mVTBRSDKManager.init();
        mVTBRSDKManager.setDownloadListener(mDownloadListener);
        mVTBRSDKManager.setFingerDetectListener(this);
        mVTBRSDKManager.setRecognizeListener(this);
        mVTBRSDKManager.setAudioStateListener(this);
        mNetMonitor.registerNetMonitor(this);

        // When already offline on resume, shows UI code 8 and starts the no-network tips.
        // Recognition is not touched here.
        if (!mNetMonitor.checkNetworkAvailable()) {
            notifyUIChange(8, -2);
            mAppAudioTips.startNoNetTips();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Order matters: recognition stops before the camera closes and the SDK exits. The tip
        // handlers' queues are then cleared so no delayed tip plays while the activity is paused.
        BehaviorTracker.getInstance().uploadData();
        mIsDownloadForeground = false;
        mVTBRSDKManager.stopRecognize();
        mVTBRSDKManager.closeCamera();
        mVTBRSDKManager.exit();
        mNetMonitor.unregisterNetMonitor();
        mDownloadAudioTips.removeCallbacksAndMessages(null);
        mAppAudioTips.removeCallbacksAndMessages(null);
        mRecognizeAudioTips.removeCallbacksAndMessages(null);
    }

    public VTBRSDKManager getVTBRSDKManager() {
        return mVTBRSDKManager;
    }

    private void initSdk() {
        // valueOf throws IllegalArgumentException if UdidType has no constant with this name.
        UdidType udidType = UdidType.valueOf("DRAVAREN_ID");
        LogUtils.d(TAG, "udidType=" + udidType);
        VTBRConfigure.setUdidType(udidType);
    }

    public void setActivityListener(IMainActivityListener listener) {
        this.mActivityListener = listener;
    }

    /**
     * The license text is masked in the log. The result comes back through onInitSuccess or
     * onInitFail, because this activity is passed as the listener.
     */
    public void initializeLicense(String license) {
        LogUtils.d("1234", "license=" + (TextUtils.isEmpty(license) ? "" : "***"));

        startTime = System.currentTimeMillis();
        mVTBRSDKManager.initialize(license, this);
    }

    protected boolean isInitSuccess() {
        return mInitFlag;
    }


    @Override
    public void onInitSuccess() {
        // The activation code is saved before the camera opens. saveActivationCode returns at once
        // when the code is empty or unchanged.
        saveActivationCode(mVTBRSDKManager.getQrCode());

        startApp();
    }

    /**
     * Protected so subclasses can extend startup. The flag is set before the camera opens, so
     * later network callbacks see the SDK as ready.
     */
    protected void startApp() {
        mInitFlag = true;
        mVTBRSDKManager.openCamera();
    }

    @Override
    public void onInitFail(int retCode, String errMsg) {
        LogUtils.d(TAG, "code=" + retCode + ", msg=" + errMsg);
        // Three paths. HTTP errors only play the low-network license audio, with no retry. Code
        // 311 opens the expired dialog. Every other code goes into the retry logic.
        if (HttpErrCode.isHttpErr(retCode)) {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_LICENSELOW);
        } else if (retCode == 311) {
            showExpiredDialog(true);
        } else {
            long elapsed;
            // Example: the count starts at 3, so failures retry at once with the count at 3, 2 and
            // 1. The fourth failure sees 0 and switches to the 15-second timer.
            if (retryInitCount > 0) {
                elapsed = System.currentTimeMillis() - startTime;
                initializeLicense(LICENSE);
                retryInitCount--;
            } else {
                elapsed = System.currentTimeMillis() - startTime;

                // Cancels any timer still pending, so only one delayed retry exists at a time.
                dispose();
                delayInitializeLicense();
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_LICENSE_FALSE);
            }
            LogUtils.d(TAG, "retryInitLicenseCount: " + retryInitCount + ",initLicenseTime: " + elapsed + " ms");
        }
    }

    /**
     * 延时15秒调用licence接口
     */
    private void delayInitializeLicense() {
        // Observable.timer emits once after 15 seconds, by default on RxJava's computation
        // scheduler. onNext restores the retry count, so each delayed attempt again gets three
        // immediate retries. onError schedules another delay. The timer is also kept in the
        // activity's container, so onDestroy cancels it.
        Observable.timer(15, TimeUnit.SECONDS).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                delayInitDisposable = d;
                addToCompositeDisposable(d);
            }

            @Override
            public void onNext(Long aLong) {
                recoverInitCount();//恢复初始化次数
                initializeLicense(LICENSE);
            }

            @Override
            public void onError(Throwable e) {
                recoverInitCount();//恢复初始化次数
                delayInitializeLicense();
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * 恢复初始化的次数
     */
    private void recoverInitCount() {
        this.retryInitCount = 3;
    }

    /**
     * 释放定时任务
     */
    private void dispose() {
        // Skips a null or already-disposed timer, so calling dispose() is harmless before any
        // timer exists.
        if (delayInitDisposable != null && !delayInitDisposable.isDisposed()) {
            delayInitDisposable.dispose();
        }
    }

    private void saveActivationCode(String codeStr) {
        // Returns early for an empty code, or one equal to the cached code. The QR image is
        // therefore rebuilt only when the code changes.
        if (TextUtils.isEmpty(codeStr)) {
            return;
        }

        String cacheCode = SharedPrefsUtil.getActivationCode(BRBaseActivity.this);
        if (codeStr.equals(cacheCode)) {
            return;
        }

        // The preference is updated on the caller's thread before the background encoding starts.
        // A second callback with the same code then returns early even if the image is still being
        // written.
        SharedPrefsUtil.setActivationCode(BRBaseActivity.this, codeStr);
        mExecutorService.execute(() -> {
            // 400dp converted to pixels. For example, at density 2.0 the QR bitmap is 800 px wide.
            int width = ScreenUtil.dip2px(mContext, 400.0F);
            // 保存二维码
            Bitmap bitmap = QRCodeEncoder.syncEncodeQRCode(codeStr, width);
            // Writes qr_code.png into the app's internal files directory.
            FileUtils.saveFile(bitmap, getFilesDir().getAbsolutePath(), "qr_code.png");
        });
    }

    @Override
    public boolean onRecognizeSuccess(VTBRBookDataModel data) {
        LogUtils.i(TAG, "data=" + data);
        // mBookInfo is updated on every success, even when the ids below stay unchanged. The
        // listener is notified before any new-book or new-page handling.
        mBookInfo = data.bookInfo;
        if (mActivityListener != null) {
            mActivityListener.notifyRecognizeResult(data);
        }

        // A new book updates the similar-books list, stores the ids and resets audio and tips. It
        // returns false without running the weak-network check.
        if (isNewBook(data.bookId)) {//如果不是同一本书调用handleNewBook
            this.mSimilarBooks.updateSimilarBooks(data.similarBooks);
            setCurBookInfo(data);
            handleNewBook();
            return false;
        }

        // Runs only for a different page of the same book. The same page of the same book does
        // nothing and falls through to return false.
        if (isNewPage(data.pageId)) {//如果是同一本书的不同页
            mRecognizeAudioTips.stopAllTips(true);

            // WeakNetwork classifies the recognition's elapsedTime. Only the result code drives
            // the branches below.
            int rst = mWeakNetwork.checkWeakNetwork(data.elapsedTime);
            // Result 19 returns true without storing the new ids.
            if (rst == WeakNetwork.NETWORK_TIMEOUT_NO_PLAY_VIDEO) {
                return true;
            }

            // Case 1 stores the ids and returns true with no page handling. Cases 2 to 4 only
            // reset the UI and keep the old ids, so the next recognition of that page still counts
            // as new. Case 5 stores the ids and runs handleNewPage. Any other result returns false
            // and stores nothing.
            switch (rst) {
                case WeakNetwork.NETWORK_UNSTABLE:
                    setCurBookInfo(data);
                    return true;
                case WeakNetwork.NETWORK_LOW:
                case WeakNetwork.NETWORK_TIMEOUT:
                case WeakNetwork.NETWORK_LOWDATA:
                    notifyUIChange(2, -2);
                    return true;
                case WeakNetwork.NETWORK_NORMAL:
                    setCurBookInfo(data);
                    handleNewPage();
                    return false;
                default:
                    break;
            }
        }

        return false;
    }

    @Override
    public void onRecognizeFail(int retCode, String errMsg) {
        // Only logging is skipped for code 10007. The handling below still runs.
        if (retCode != 10007) {
            LogUtils.w(TAG, "code=" + retCode + ", msg=" + errMsg);
        }

        if (HttpErrCode.isHttpErr(retCode)) {
            // During a foreground download this returns from the whole method. None of the later
            // code checks run.
            if (mIsDownloadForeground) {
                return;
            }

            if (mRecognizeAudioTips.netErrorTips(retCode, errMsg)) {
                notifyUIChange(2, -2);
            }
            // Code 122 also sends UI code 8000. That code is ≥8000, so it reaches only the
            // activity listener.
            if (retCode == HttpErrCode.SOCKET_TIMEOUT) {
                notifyUIChange(8000, -2);
            }
        }
        if (retCode == -1001) {//预测书籍提示
            mBookPredictTips.actionBookPredict(errMsg);
        }
        if (retCode == 10014) {
            mRecognizeAudioTips.stopAllTips(true);
            // Page audio stops only when BookPredictTips already has its resource flag set, before
            // the new tip is started.
            if (mBookPredictTips.getActionResourceFlag()) {
                mVTBRSDKManager.stopAllAudio();
            }
            mBookPredictTips.actionResourceTips(errMsg);
        }
        if (retCode == 10012) {
            mRecognizeAudioTips.stopAllTips(true);
            if (mBookPredictTips.getActionProhibitFlag()) {
                mVTBRSDKManager.stopAllAudio();
            }
            mBookPredictTips.actionProhibitTips(errMsg);
        }
    }

    @Override
    public boolean onGetBookInfoSuccess(BookInfoEntity data, boolean fromCache) {
        LogUtils.d(TAG, data.toString());
        if (mActivityListener != null) {
            mActivityListener.notifyBookInfo(data);
        }

        // Short-circuit: cached book info never triggers the finger-reading tip. The result is
        // true only for fresh data where that tip actually started.
        return !fromCache && tipsFingerDdAudio();
    }

    @Override
    public void onGetBookInfoFail(int retCode, String errMsg) {
        LogUtils.w(TAG, "code=" + retCode + ", msg=" + errMsg);
        if (HttpErrCode.isHttpErr(retCode)) {
            mRecognizeAudioTips.actionNetErrTips(retCode, errMsg);
        }
    }

    /**
     * The only place that stores the current ids. onAudioComplete and onUnzipComplete read them to
     * choose which page audio to play.
     */
    private void setCurBookInfo(VTBRBookDataModel data) {
        mCurBookId = data.bookId;
        mCurPageId = data.pageId;
        mCurPageType = data.pageType;
        LogUtils.d(TAG, "mCurBookId" + mCurBookId + "\tmCurPageId=" + mCurPageId);
    }

    private boolean isNewBook(int bookId) {
        return mCurBookId != bookId;
    }

    private boolean isNewPage(int pageId) {
        return mCurPageId != pageId;
    }

    /**
     * Protected hook for subclasses. It clears the foreground-download flag, so a download prompt
     * from the previous book is not replayed.
     */
    protected void handleNewBook() {
        mIsDownloadForeground = false;
        notifyUIChange(2, -2);
        mVTBRSDKManager.stopAllAudio();
        mRecognizeAudioTips.stopAllTips(true);
    }

    protected void handleNewPage() {
        // If a foreground download is in progress, plays the page-download prompt. It always stops
        // the page-turn tips.
        if (mIsDownloadForeground) {
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_DOWNLOAD_BRPAGE);
        }
        mRecognizeAudioTips.stopPageTurnTips();
    }

    /**
     * Plays the tangible-book prompt only when finger reading is enabled, the book's resources
     * exist locally and the resource type is above 1. When that prompt finishes, onAudioComplete
     * plays the current page audio.
     */
    private boolean tipsFingerDdAudio() {
        if (mBookInfo == null) {//如果当前没有识别到书，则不用操作
            return false;
        }
        if (VTBRConfigure.isFingerDdEnable()) {//开启了指读
            if (mVTBRSDKManager.checkBookResExists(mBookInfo.getBookId())) {//本地已有该书资源
                if (mBookInfo.getResourceType() > 1) { // 是指读书时候的操作
                    VTAudioCtrl.getInstance().stopAllAudios();
                    VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_FINGER_TANGIBLE_BOOK);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * 指尖检测成功回调方法
     *
     * @param frameIndex 对应帧序号
     * @return 固定返回 false
     */
    @Override
    public boolean onFingerDetectSuccess(Point2f[] points, Point2f[] straight, @Nullable int[] frameIndex, @Nullable String[] targetRects) {
        // Only logs the frame indices. The always-false result is returned to the SDK.
        if (frameIndex != null) {
            LogUtils.d(TAG, "frameIndex=" + Arrays.toString(frameIndex));
        }
        return false;
    }

    /**
     * 指尖检测失败回调方法
     *
     * @param errCode 错误码
     * @param errMsg  错误信息
     */
    @Override
    public void onFingerDetectFail(int errCode, String errMsg) {
        LogUtils.d(TAG, "code=" + errCode + ", msg=" + errMsg);
    }

    /**
     * 音频播放开始回调
     *
     * @param audioType 音频类型，1 为系统音频
     * @param id        音频ID
     */
    @Override
    public void onAudioStart(int audioType, int id) {
        // Any non-system audio start sends UI code 3. resumeAllAudio uses the same code for
        // playing, and code 2 means stopped or paused.
        if (audioType != 1) {
            notifyUIChange(3, -2);
        }

    }

    /**
     * 音频播放完成回调
     *
     * @param audioType 音频类型，1 为系统音频，2 为绘本页面音频
     * @param id        音频ID，系统音频参考 SysAudioConstant.java
     */
    @Override
    public void onAudioComplete(int audioType, int id) {
        // Non-system audio: UI code 2, page-turn tips after page audio (type 2), and a
        // play-control reset on the UI thread. System audio: the finished clip's id picks the next
        // step.
        if (audioType != 1) {
            notifyUIChange(2, -2);
            // 页面音频播放完毕，播放翻页提示
            if (audioType == 2) {
                mRecognizeAudioTips.startPageTurnTips();
            }

            if (mActivityListener != null) {
                runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
            }
        } else {
            //  开场白播放完后播放欢迎词
            if (id == SysAudioConstant.SYS_BR_PROLOGUE.getId()) {
                mRecognizeAudioTips.startShowCoverTips();
                VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS2);
            }
            //  播放欢迎词并启动识别服务
            if (id == SysAudioConstant.SYS_BS_LEGAL_BOOK.getId()) {
                mRecognizeAudioTips.startShowCoverTips();
                VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.WELCOME_AUDIOS2);
                mVTBRSDKManager.startRecognize();
            }

            //网络不稳定提示播放完后播放当前页音频
            if (id == SysAudioConstant.SYS_NETWORK_UNSTABLE.getId()) {
                // After the unstable-network prompt, continues with the ids stored by weak-network
                // case 1 and plays that page's audio.
                handleNewPage();
                if (!mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType)) {
                    LogUtils.d(TAG, "mCurBookId:" + mCurBookId + ",mCurPageId:" + mCurPageId + ",mCurPageType:" + mCurPageType + " , playAudio false");
                }
            }
            //指读书提示音播放完后播放当前页音频
            if (id == SysAudioConstant.SYS_FINGER_TANGIBLE_BOOK.getId()) {
                // Completes the chain started by tipsFingerDdAudio by playing the audio for the
                // stored book and page, once.
                if (!mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType)) {
                    LogUtils.d(TAG, "mCurBookId:" + mCurBookId + ",mCurPageId:" + mCurPageId + ",mCurPageType:" + mCurPageType + " , playAudio false");
                }
            }

        }

    }

    /**
     * Calls changeUI directly, not notifyUIChange, so the IMainActivityListener is not told about
     * resume or pause.
     */
    public void resumeAllAudio() {
        if (mVTBRSDKManager != null) {
            mVTBRSDKManager.resumeAllAudio();
            changeUI(3, -2);
        }
    }

    public void pauseAllAudio() {
        if (mVTBRSDKManager != null) {

            mVTBRSDKManager.pauseAllAudio();
            changeUI(2, -2);
        }
    }


    /**
     * 系统网络正常回调
     */
    @Override
    public void onAvailable() {
        LogUtils.d(TAG, "network is available");

        // Stops the disconnect tips and any audio, then sends UI code 2 and 8001. Code 8001 is
        // ≥8000, so only the listener receives it.
        mAppAudioTips.stopNetDisconnectTips();
        mVTBRSDKManager.stopAllAudio();
        notifyUIChange(2, -2);
        notifyUIChange(8001, -2);
        if (mActivityListener != null) {
            runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
        }

        // Both checks test mInitFlag, so exactly one runs: recognition restarts if the license is
        // ready, otherwise licensing is retried.
        if (isInitSuccess()) {
            mVTBRSDKManager.startRecognize();
        }
        if (!mInitFlag) {
            initializeLicense(LICENSE);
        }
    }

    /**
     * 网络断开回调
     */
    @Override
    public void onDisconnect() {
        LogUtils.d(TAG, "network is disconnect");

        // Stops tracking and, once initialized, recognition. It clears queued download and
        // recognize tips so they do not play over the disconnect tips started last.
        BehaviorTracker.getInstance().stopTrack();
        if (mInitFlag) {
            mIsDownloadForeground = false;

            mVTBRSDKManager.stopRecognize();
        }
        mVTBRSDKManager.stopAllAudio();
        notifyUIChange(8, -2);
        if (mActivityListener != null) {
            runOnUiThread(() -> mActivityListener.notifyResetPlayCtrl());
        }
        mDownloadAudioTips.removeCallbacksAndMessages(null);
        mRecognizeAudioTips.removeCallbacksAndMessages(null);
        mAppAudioTips.startNetDisconnectTips();
    }

    /**
     * 发送事件通知去改变UI，小于8000的事件同时交给changeUI处理
     *
     * @param param      UI事件或进度值
     * @param statusCode 状态码
     */
    private void notifyUIChange(int param, int statusCode) {
        // Example: notifyUIChange(8001, -2) reaches only the listener. Download progress such as
        // (45, -3) reaches both the listener and changeUI.
        if (mActivityListener != null) {
            runOnUiThread(() -> mActivityListener.notifyUIChange(param, statusCode));
        }
        if (param < 8000) {
            changeUI(param, statusCode);
        }

    }

    /**
     * 下载结果监听
     */
    private IDownloadListener mDownloadListener = new IDownloadListener() {
        @Override
        public void onDownloadPrepare(int bookId, boolean isForeground) {


        }

        @Override
        public void onDownloadStart(int bookId, boolean isForeground) {
            LogUtils.d(TAG, "isForeground=" + isForeground);
            if (!mNetMonitor.checkNetworkAvailable()) {//如果没有网络连接就不用走该方法
                return;
            }
            mIsDownloadForeground = isForeground;
            mDownloadAudioTips.startDownloadResTips(isForeground);
            if (isForeground) {
                mVTBRSDKManager.stopAllAudio();

                // Uses the similar-books list saved at the last new-book recognition. A similar
                // book, on a page type other than 1, gets the resource-update audio instead of the
                // download-start tips.
                if(mCurPageType!=1&&mSimilarBooks.isSimilarBook(bookId)){//如果该书为相似书籍
                    LogUtils.d("lyx","download similar book");
                    VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_RES_UPDATE);
                }else {
                    VTAudioCtrl.getInstance().playSysAudios(SysAudioConstant.SYS_RES_DOWNLOAD_START_TIPS);
                }
            }
        }

        @Override
        public void onDownloading(int bookId, int progress, boolean isForeground) {
            LogUtils.d(TAG, "isForeground=" + isForeground);
            if (!mNetMonitor.checkNetworkAvailable()) {//如果没有网络连接就不用走该方法
                return;
            }
            mIsDownloadForeground = isForeground;
            mDownloadAudioTips.updateDownloadResState(isForeground);
            if (isForeground) {
                // Capped at 95, so only unzip completion or error sends 100. For example, 98 is
                // shown as 95.
                progress = progress > 95 ? 95 : progress;
                notifyUIChange(progress, -3);
            }
        }

        @Override
        public void onDownloadEnd(int bookId, boolean isForeground) {
            LogUtils.d(TAG, "isForeground=" + isForeground);
        }


        @Override
        public void onDownloadFail(int bookId, boolean isForeground) {
            LogUtils.d(TAG, "isForeground=" + isForeground);
            if (!mNetMonitor.checkNetworkAvailable()) {//如果没有网络连接就不用走该方法
                return;
            }
            mIsDownloadForeground = isForeground;
            LogUtils.d(TAG, "thread" + Thread.currentThread());
            if (delayDownHandler != null) {
                // Re-recognition is deferred one second through DelayDownHandler. The stored
                // foreground flag decides whether that handler plays the failure prompt.
                delayDownHandler.sendEmptyMessageDelayed(MSG_DELAY_DOWN, 1000L);
            }
        }

        @Override
        public void onUnzipStart(int bookId, boolean isForeground) {
        }

        @Override
        public boolean onUnzipComplete(int bookId, boolean isForeground) {
            // Always returns false. When offline, it returns before the download tips are stopped.
            if (!mNetMonitor.checkNetworkAvailable()) {//如果没有网络连接就不用走该方法
                return false;
            }
            mIsDownloadForeground = isForeground;
            LogUtils.i(TAG, "bookId=" + bookId + ", isForeground=" + isForeground);
            mDownloadAudioTips.stopDownloadResTips();
            if (isForeground) {
                mIsDownloadForeground = false;
                mVTBRSDKManager.stopAllAudio();

                notifyUIChange(100, -3);
                notifyUIChange(2, -2);
                // If the finger-reading prompt started, the page audio plays from onAudioComplete
                // when it ends. Otherwise the page audio plays now.
                if (!tipsFingerDdAudio()) {
                    if (!mVTBRSDKManager.playPageAudio(mCurBookId, mCurPageId, mCurPageType)) {
                        LogUtils.d(TAG, "mCurBookId:" + mCurBookId + ",mCurPageId:" + mCurPageId + ",mCurPageType:" + mCurPageType + " , playAudio false");
                    }
                }
            }
            return false;
        }

        @Override
        public void onUnzipError(int bookId, String error, boolean isForeground) {
            LogUtils.e(TAG, "errMsg=" + error);
            mIsDownloadForeground = isForeground;
            LogUtils.i(TAG, "bookId=" + bookId + ", isForeground=" + isForeground);
            mDownloadAudioTips.stopDownloadResTips();
            // A foreground unzip error plays the decompression-failure prompt and resets the UI.
            // It does not check the network first.
            if (isForeground) {
                mIsDownloadForeground = false;
                mVTBRSDKManager.stopAllAudio();
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_DOWNLOAD_EF_DECOMPRESS);

                notifyUIChange(100, -3);
                notifyUIChange(2, -2);
            }
        }
    };

    /**
     * 下载失败后延时重新对该绘本进行识别
     */
    private class DelayDownHandler extends Handler {
        private WeakReference<Context> weakReference;

        public DelayDownHandler(Context context) {
            weakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Context context = null;
            // Work is done only while the weakly held context is still available.
            if (weakReference != null) {
                context = weakReference.get();
            }
            if (context != null) {
                if (msg.what == MSG_DELAY_DOWN) {
                    mVTBRSDKManager.reRecognize();
                    if (mIsDownloadForeground) {
                        mIsDownloadForeground = false;

                        mVTBRSDKManager.stopAllAudio();
                        mDownloadAudioTips.stopDownloadResTips();
                        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DOWNLOADFAILED);
                        notifyUIChange(2, -2);
                    }
                }
            }

        }
    }


}
