/*
 * Every answer from the cloud passes through shared state that decides what happens next.
 * mRecognizing and mUploading gate frames, so that at most one recognise request is in flight.
 * mBookId and mPageId mark the page last acted on, and a result for that same page does nothing
 * more. mImplBookId maps the recognised book to the id its resources live under, through
 * getResBookId. mBookInfos caches book info by that resource id. init and onCameraOpened must run
 * before frames arrive, because onFrame and the cloud callbacks use the download manager and the
 * state detector they set up.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.VTServiceManager;
import com.dravaren.basesdk.api.FingerDebugCallback;
import com.dravaren.basesdk.service.base.book.BookFingerData;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.callback.BookInfoCallback;
import com.dravaren.basesdk.service.basecloud.callback.RecognizeCallback;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;
import com.dravaren.basesdk.service.loc.IAlgLocNativeService;
import com.dravaren.basesdk.service.loc.impl.alg.Point2f;
import com.dravaren.basesdk.service.statedetect.IAlgStateDetectService;
import com.dravaren.basesdk.service.statedetect.UploadInfo;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.dravaren.vtbrsdk.base.VTDownloadMgr;
import com.dravaren.vtbrsdk.download.DownloadMgr;
import com.dravaren.vtbrsdk.listener.IFingerDetectListener;
import com.dravaren.vtbrsdk.listener.IRecognizeListener;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;
import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;
import com.google.gson.Gson;

import java.io.File;

/**
 * The reading pipeline, on the main thread: a camera frame goes through the frame state; what it
 * says to upload goes to the cloud; a book result is passed to the app, then, for a page the SDK
 * has not acted on yet, the book info, the audio pack (downloaded when missing or stale) and the
 * page audio follow; a fingertip is projected onto the page and hit-tested against its hot zones.
 * A listener that returns true has taken over and the default is skipped.
 */
public class RecognizeImpl {
    private static final String TAG = RecognizeImpl.class.getSimpleName();

    /**
     * Called from onBookInfo just before startDownload, only when a download is really started.
     */
    public interface DownloadStateCallback {
        /**
         * The pack of bookId is about to be downloaded.
         */
        void onDownloadPrepare(int bookId);
    }

    private final Context mContext;
    /**
     * Holds the hot zones that handleFinger hit-tests; loadFingerData fills it from the local pack
     * or from the online book data.
     */
    private final FingerDataHelper mFingerDataHelper = new FingerDataHelper();
    private final FingerAudioWrapper mFingerAudioWrapper;
    private final ThirdPartyAudioHelper mThirdPartyAudioHelper = new ThirdPartyAudioHelper();
    private final BookReadingAudioWrapper mBookReadingAudioWrapper = new BookReadingAudioWrapper();
    /**
     * Book info keyed by resource book id. Entries are only ever added here, so a cached book
     * skips the cloud call for the life of this object.
     */
    private final SparseArray<BookInfoEntity> mBookInfos = new SparseArray<>();

    @Nullable
    private IRecognizeListener mRecognizeListener;
    @Nullable
    private IFingerDetectListener mFingerDetectListener;
    @Nullable
    private VTDownloadMgr mVTDownloadMgr;
    @Nullable
    private DownloadStateCallback mDownloadStateCallback;

    /**
     * False makes onFrame ignore frames and makes a late success callback drop its result.
     */
    private boolean mRecognizing;
    /**
     * Set before the cloud request and cleared in both callbacks. Until one of them runs, every
     * frame is dropped.
     */
    private boolean mUploading;
    /**
     * The last uploaded frame and the page localisation, for the finger debug callback.
     */
    private byte[] mUploadedImage;
    private byte[] mLocInfo;
    /**
     * The book and page the SDK last acted on; -1 before any and after reRecognize.
     */
    private int mBookId = -1;
    private int mPageId = -1;
    private int mPageType = -1;
    /**
     * The resource package chosen for the current book, or -1 for the book's own. It stays while
     * the same book is recognised, across reRecognize.
     */
    private int mImplBookId = -1;
    /**
     * The book last recognised; unlike mBookId, reRecognize keeps it.
     */
    private int mLastBookId = -1;
    /**
     * Book and page of the last found result. They are set even when the app's listener takes over
     * or the page is unchanged, and they feed the online finger data and the third-party audio
     * check.
     */
    @Nullable
    private RecognizeEntity.BrsBean.DataBean.BookBean mBook;
    @Nullable
    private RecognizeEntity.BrsBean.DataBean.PageBean mPage;

    public RecognizeImpl(Context context) {
        mContext = context;
        mFingerAudioWrapper = new FingerAudioWrapper(context);
    }

    /**
     * Runs after every VTAudioCtrl init, which drops the audio listeners.
     */
    public void init(VTDownloadMgr downloadMgr, DownloadStateCallback callback) {
        mVTDownloadMgr = downloadMgr;
        mDownloadStateCallback = callback;
        mFingerAudioWrapper.init();
    }

    public void setRecognizeListener(@Nullable IRecognizeListener listener) {
        mRecognizeListener = listener;
    }

    public void setFingerDetectListener(@Nullable IFingerDetectListener listener) {
        mFingerDetectListener = listener;
    }

    /**
     * A request already in flight still completes, but its result is dropped once this is false.
     */
    public void setRecognizing(boolean recognizing) {
        mRecognizing = recognizing;
    }

    /**
     * Only used by getResBookId while the value is above 0. handleBook sets it back to -1 when a
     * different book is recognised.
     */
    public void setRecognizeImplBookId(int bookId) {
        mImplBookId = bookId;
    }

    public void setFingerDetectMode(int mode) {
        mFingerDataHelper.setDetectMode(mode);
    }

    public void setFingerDetectThre(float thre) {
        mFingerDataHelper.setThre(thre);
    }

    /**
     * Forgets the current book and page, so the next result counts as new; a chosen resource
     * package stays with its book.
     */
    public void reRecognize() {
        // Only the page state is reset; mLastBookId and mImplBookId stay, so the same book keeps
        // its chosen package.
        mBookId = -1;
        mPageId = -1;
        mPageType = -1;
        IAlgStateDetectService stateService = VTServiceManager.getService(IAlgStateDetectService.class);
        if (stateService != null) {
            stateService.reInit();
        }
    }

    public void onCameraOpened(int previewWidth, int previewHeight) {
        IAlgStateDetectService stateService = VTServiceManager.getService(IAlgStateDetectService.class);
        stateService.initParams(previewWidth, previewHeight, 1, 1, 1, 1);
        // a new camera session knows no page yet: the detector forgets the one it last sent
        stateService.reInit();
        stateService.updateFingerSupportFlag(VTBRConfigure.isFingerDdEnable());
    }

    /**
     * True when bookId is the book in front of the camera.
     */
    public boolean isCurrentBook(int bookId) {
        // Compares against the resource id. With mBookId 5 and mImplBookId 9, isCurrentBook(9) is
        // true and isCurrentBook(5) is false, because getResBookId(5) gives 9. That suits the
        // callers, which pass resource ids.
        return mBookId != -1 && bookId == getResBookId(mBookId);
    }

    /**
     * The id the resources of bookId are kept under: the chosen package for the current book.
     */
    public int getResBookId(int bookId) {
        // Both -1 and 0 mean the book's own resources. Only the book in front of the camera is
        // redirected; any other id maps to itself.
        return bookId == mBookId && mImplBookId > 0 ? mImplBookId : bookId;
    }

    public static boolean checkBookResExists(Context context, int bookId) {
        String bookDir = PathUtils.getBookFilesPath(context, bookId);
        String audioConfig = PathUtils.getBookAudioConfigPath(context, bookId);
        String fingerConfig = PathUtils.getFingerAudioConfigPath(context, bookId);
        // A pack counts as present only with the unzip.txt marker and at least one of the two
        // configs. The config paths are null only when bookDir is null, and in that case the
        // short-circuit stops before new File is called on them.
        return bookDir != null && new File(bookDir, "unzip.txt").exists()
                && (new File(audioConfig).exists() || new File(fingerConfig).exists());
    }

    public void onFrame(byte[] nv21, int width, int height) {
        if (!mRecognizing || mUploading) {
            return;
        }
        IAlgStateDetectService stateService = VTServiceManager.getService(IAlgStateDetectService.class);
        // uploadDst 0 means the detector has nothing to send for this frame.
        UploadInfo info = stateService.detectFrame(nv21);
        if (info.uploadDst == 0 || info.imgData == null) {
            return;
        }
        mUploading = true;
        // Kept so that the debug callbacks of the coming answer can show the frame it was computed
        // from.
        mUploadedImage = info.imgData;
        FingerDebugCallback debugCb = VTBaseSDKManager.getInstance().getFingerDebugCb();
        if (debugCb != null) {
            debugCb.onImageData(info.imgData);
        }
        IBaseCloudService cloudService = VTServiceManager.getService(IBaseCloudService.class);
        cloudService.recognize(info, new RecognizeCallback() {
            @Override
            public void onRecognizeSuccess(RecognizeEntity entity, long rttMs) {
                // Cleared before the mRecognizing check, so uploads resume even when the result is
                // thrown away.
                mUploading = false;
                if (mRecognizing) {
                    handleRecognizeResult(entity, rttMs);
                }
            }

            @Override
            public void onRecognizeFail(int code, String msg) {
                mUploading = false;
                if ((info.uploadDst & 1) != 0) { // 1 book, 3 book and finger
                    // Tells the detector the book lookup found nothing, the same as a not-found
                    // answer, but only when this request carried the book bit.
                    stateService.updateBrsState(null, "");
                }
                if (mRecognizing && mRecognizeListener != null) {
                    mRecognizeListener.onRecognizeFail(code, msg);
                }
            }
        });
    }

    /**
     * The frame state learns each answer: once a page is known it moves on to finger detection.
     */
    private void handleRecognizeResult(RecognizeEntity entity, long rttMs) {
        IAlgStateDetectService stateService = VTServiceManager.getService(IAlgStateDetectService.class);
        RecognizeEntity.BrsBean brs = entity.getBrs();
        RecognizeEntity.FdsBean fds = entity.getFds();
        if (fds != null) {
            // The finger answer reaches the detector before the book answer is handled.
            stateService.updateFdsState(fds.getCode(), 0);
        }
        if (brs != null) {
            boolean found = brs.getCode() == 0 && brs.getData() != null;
            // The detector gets the result data as JSON, or an empty string when no book was
            // found.
            stateService.updateBrsState(null, found ? new Gson().toJson(brs.getData()) : "");
            if (!found) {
                if (VTBaseSDKManager.getInstance().getFingerDebugCb() != null) {
                    VTBaseSDKManager.getInstance().getFingerDebugCb().onRecognizeFail(brs.getCode(), mUploadedImage);
                }
                if (mRecognizeListener != null) {
                    mRecognizeListener.onRecognizeFail(brs.getCode(), brs.getMsg());
                }
                // Returning here also skips any finger answer in the same response.
                return;
            }
            handleBook(brs.getData(), rttMs);
        }
        if (fds != null) {
            handleFinger(fds);
        } else if (brs != null && VTBaseSDKManager.getInstance().getFingerDebugCb() != null) {
            // A book-only answer still reports to the debug callback, with mode 1 and no points.
            VTBaseSDKManager.getInstance().getFingerDebugCb().onFingerPoint(mUploadedImage, 1, mLocInfo, null, null);
        }
    }

    private void handleBook(RecognizeEntity.BrsBean.DataBean data, long rttMs) {
        RecognizeEntity.BrsBean.DataBean.BookBean book = data.getBook();
        RecognizeEntity.BrsBean.DataBean.PageBean page = data.getPage();
        // Loads the page localisation that locPoint uses in handleFinger. It runs for every found
        // result, even when the page is unchanged or the listener takes over.
        VTServiceManager.getService(IAlgLocNativeService.class).locUnpack(data.getLocInfo());
        mLocInfo = data.getLocInfo() == null ? null : data.getLocInfo().getBytes();
        mBook = book;
        mPage = page;

        VTBRBookDataModel model = new VTBRBookDataModel();
        model.bookInfo = book;
        model.bookId = book.getBookId();
        model.pageId = page.getPageId();
        model.pageType = page.getType();
        model.similarBooks = data.getSimilarBooks();
        model.elapsedTime = rttMs;
        if (VTBaseSDKManager.getInstance().getFingerDebugCb() != null) {
            VTBaseSDKManager.getInstance().getFingerDebugCb().onRecognize(model.bookId, model.pageId,
                    String.valueOf(model.pageId));
        }
        boolean newBook = model.bookId != mBookId;
        // Both flags are computed against the page last acted on, before the listener can run.
        boolean newPage = newBook || model.pageId != mPageId;
        // When the listener takes over, mBookId and mPageId stay as they were, so the same page
        // still counts as new on its next result.
        if (mRecognizeListener != null && mRecognizeListener.onRecognizeSuccess(model)) {
            return;
        }
        if (!newPage) {
            return;
        }
        // The chosen package is dropped only for a different book. Book 5 with package 9, then
        // reRecognize, then book 5 again keeps package 9; book 7 resets it to -1.
        if (model.bookId != mLastBookId) {
            mImplBookId = -1;
        }
        mLastBookId = model.bookId;
        mBookId = model.bookId;
        mPageId = model.pageId;
        mPageType = model.pageType;
        // A new book goes through book info, which loads the finger data and the audio. A new page
        // of the same book sends that page's hot spots and plays at once.
        if (newBook) {
            requestBookInfo(book);
        } else {
            mFingerDataHelper.sendHotSpots(mPageId);
            playPageAudio(mBookId, mPageId, mPageType);
        }
    }

    private void requestBookInfo(RecognizeEntity.BrsBean.DataBean.BookBean book) {
        int resBookId = getResBookId(book.getBookId());
        BookInfoEntity cached = mBookInfos.get(resBookId);
        // A cached entry is handled at once with fromCache true and makes no cloud request.
        if (cached != null) {
            onBookInfo(cached, true);
            return;
        }
        IBaseCloudService cloudService = VTServiceManager.getService(IBaseCloudService.class);
        cloudService.getBookInfo(resBookId, book.getSecurityId(), new BookInfoCallback() {
            @Override
            public void onGetBookInfoSuccess(BookInfoEntity entity) {
                // The entry is cached even if the user has moved on, but it is applied only while
                // its book is still current.
                mBookInfos.put(resBookId, entity);
                if (isCurrentBook(resBookId)) {
                    onBookInfo(entity, false);
                }
            }

            @Override
            public void onGetBookInfoFail(int code, String msg) {
                if (mRecognizeListener != null) {
                    mRecognizeListener.onGetBookInfoFail(code, msg);
                }
            }
        });
    }

    private void onBookInfo(BookInfoEntity entity, boolean fromCache) {
        int bookId = entity.getBookId();
        boolean updatable;
        try {
            updatable = LocalBookDataHelper.checkBookAudioResUpdatable(mContext, bookId, entity.getTimestamp());
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "bookId=" + bookId + ": " + e.getMessage());
            // A timestamp check that throws counts as updatable, so the pack is treated as stale.
            updatable = true;
        }
        // Finger data is loaded before the listener runs, so a listener returning true does not
        // skip it. A pack that is up to date is read locally; otherwise the online book data is
        // used.
        loadFingerData(bookId, !updatable);
        if (mRecognizeListener != null && mRecognizeListener.onGetBookInfoSuccess(entity, fromCache)) {
            return;
        }
        // Three outcomes. A current pack plays now. A stale pack with a URL downloads when no task
        // for the book is running. With no URL, playPageAudio plays what the pack or the
        // third-party provider has. A stale pack with a URL but no manager, or with a task already
        // running, does nothing here.
        if (!updatable) {
            playPageAudio(bookId, mPageId, mPageType);
        } else if (!TextUtils.isEmpty(entity.getResUrl()) && mVTDownloadMgr != null
                && !mVTDownloadMgr.hasCurrentTask(bookId)) {
            if (mDownloadStateCallback != null) {
                mDownloadStateCallback.onDownloadPrepare(bookId);
            }
            mVTDownloadMgr.startDownload(entity.getResUrl(), bookId, entity.getResMd5(), DownloadMgr.TAG_FW);
        } else if (TextUtils.isEmpty(entity.getResUrl())) {
            playPageAudio(bookId, mPageId, mPageType);
        }
    }

    /**
     * The pack of bookId is unzipped: its hot zones are the ones to hit-test.
     */
    public void onBookResReady(int bookId) {
        // Only reloads the finger data; the page audio is not started here.
        if (isCurrentBook(bookId)) {
            loadFingerData(bookId, true);
        }
    }

    private void loadFingerData(int bookId, boolean local) {
        if (local) {
            mFingerDataHelper.loadLocalFingerData(mContext, bookId, mPageId);
            // the zone audio plays from the folder of the finger config it loads
            mFingerAudioWrapper.loadFingerAudioConfig(bookId);
        } else {
            mFingerDataHelper.loadOnlineFingerData(mBook, mPageId);
        }
    }

    /**
     * The page audio from the book's pack, else from the book's third-party provider; false when
     * there is none.
     */
    public boolean playPageAudio(int bookId, int pageId, int pageType) {
        // The pack is looked up under the resource id, which may be the chosen package.
        if (mBookReadingAudioWrapper.playPageAudio(mContext, getResBookId(bookId), pageId, pageType)) {
            return true;
        }
        // The third-party path runs only when the last result's book and page are the ones asked
        // for.
        return mBook != null && mPage != null && mBook.getBookId() == bookId && mPage.getPageId() == pageId
                && mThirdPartyAudioHelper.resolveThirdPartyAudio(mBook, mPage);
    }

    private void handleFinger(RecognizeEntity.FdsBean fds) {
        // A failed or empty finger answer is reported and goes no further.
        if (fds.getCode() != 0 || fds.getData() == null || fds.getData().getPoints() == null
                || fds.getData().getPoints().isEmpty()) {
            if (VTBaseSDKManager.getInstance().getFingerDebugCb() != null) {
                VTBaseSDKManager.getInstance().getFingerDebugCb().onFingerFail(fds.getCode());
            }
            if (mFingerDetectListener != null) {
                mFingerDetectListener.onFingerDetectFail(fds.getCode(), fds.getMsg());
            }
            return;
        }
        // Only the first fingertip is used. The app-wide offset is added to it before projection.
        BookFingerData.Shape point = fds.getData().getPoints().get(0);
        Point offset = VTBaseSDKManager.getInstance().getFingerPointOffset();
        Point2f[] points = {new Point2f(point.getX() + offset.x, point.getY() + offset.y)};
        // Without a known page there is nothing to project onto, so relativePoints stays null, and
        // the debug mode is 2 instead of 3.
        Point2f[] relativePoints = mPageId == -1 ? null
                : VTServiceManager.getService(IAlgLocNativeService.class).locPoint(points);
        FingerDebugCallback debugCb = VTBaseSDKManager.getInstance().getFingerDebugCb();
        if (debugCb != null) {
            debugCb.onFingerPoint(mUploadedImage, relativePoints != null ? 3 : 2, mLocInfo, points, relativePoints);
        }
        BookFingerData.PagesBean.FramesBean[] frames = null;
        // A negative page coordinate means the point lies off the page, so the hit test is
        // skipped.
        if (relativePoints != null && relativePoints[0].x >= 0 && relativePoints[0].y >= 0) {
            frames = mFingerDataHelper.getHitFrames(relativePoints[0].x, relativePoints[0].y, mPageId);
        }
        int[] frameIndexes = null;
        String[] frameNames = null;
        if (frames != null && frames.length > 0) {
            frameIndexes = new int[frames.length];
            frameNames = new String[frames.length];
            for (int i = 0; i < frames.length; i++) {
                frameIndexes[i] = frames[i].getIndex();
                frameNames[i] = String.valueOf(frames[i].getFrameId());
            }
        }
        // The listener gets null arrays when nothing was hit.
        if (mFingerDetectListener != null
                && mFingerDetectListener.onFingerDetectSuccess(points, relativePoints, frameIndexes, frameNames)) {
            return;
        }
        // No hit, including no page or a point off the page, plays the none-hot-zone effect.
        if (frameIndexes == null) {
            mFingerAudioWrapper.playFingerEffect(FingerAudioWrapper.TYPE_EFFECT_NONE_HOT_ZONE);
            return;
        }
        // Only the first hit zone is played. Its index is looked up in the finger config, which is
        // read from disk again for each fingertip.
        FingerAudioBean.PagesBean.FramesBean frame = mBookReadingAudioWrapper.getFingerFrame(mContext,
                getResBookId(mBookId), mPageId, frameIndexes[0]);
        if (frame != null) {
            mFingerAudioWrapper.playFingerAudio(frame);
        }
    }
}
