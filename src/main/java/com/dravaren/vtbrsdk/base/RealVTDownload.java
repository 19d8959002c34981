/*
 * Adapts DownloadMgr to AbstractVTDownload. Each operation goes to a DownloadMgr built in the
 * public constructor, which registers this instance as its listener. DownloadMgr's events come
 * back through the IVTDownloadListener methods and are relayed unchanged to the callback. Each
 * relay checks the callback first, so events that arrive after onDetach are dropped instead of
 * causing a NullPointerException.
 */
package com.dravaren.vtbrsdk.base;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dravaren.vtbrsdk.download.DownloadMgr;
import com.dravaren.vtbrsdk.download.DownloaderInfo;
import com.dravaren.vtbrsdk.download.listener.IVTDownloadListener;
import com.dravaren.vtbrsdk.utils.PathUtils;

public class RealVTDownload extends AbstractVTDownload implements IVTDownloadListener {

    private DownloadMgr downloadMgr;
    private Context mContext;

    /**
     * This constructor only sets the callback through super. It is private so that every instance
     * also gets a context and a manager.
     */
    private RealVTDownload(IVTDownloadCallback iVTDownloadCallback) {
        super(iVTDownloadCallback);
    }

    public RealVTDownload(Context context, IVTDownloadCallback iVTDownloadCallback) {
        this(iVTDownloadCallback);
        // mContext is assigned before the manager is built because startDownload needs it to
        // resolve the target directory.
        mContext = context;
        // Passing this as the listener routes every DownloadMgr event into the relay methods
        // below.
        downloadMgr = new DownloadMgr(context, this);
    }

    @Override
    public void startDownload(@NonNull String url, int bookId, String md5, int downloadType) {
        // downloadMgr is only null if construction failed part way; requests are then ignored
        // silently. DownloadMgr takes the type as its tag and the bookId as its task id; the zip
        // goes to the app files dir, where it is unzipped.
        if (null != downloadMgr) {
            downloadMgr.startDownload(url, downloadType, PathUtils.getAppFilesDirPath(mContext), bookId);
        }
    }

    @Override
    public void stopDownloadAll(boolean isDeleteAll) {
        if (null != downloadMgr) {
            downloadMgr.stopDownloadAll(isDeleteAll);
        }
    }

    @Override
    public void stopDownload(int bookId) {
        if (null != downloadMgr) {
            downloadMgr.stopDownload(bookId);
        }
    }

    @Override
    public boolean hasCurrentTask(int bookId) {
        if (null != downloadMgr) {
            return downloadMgr.hasCurrentTask(bookId);
        }
        return false;
    }

    @Override
    public void onStart(int bookId, int downloadType) {
        // Checked on every event because onDetach may have cleared the callback while downloads
        // kept running.
        if (null != mIVTDownloadCallback) {
            mIVTDownloadCallback.onStart(bookId, downloadType);
        }
    }

    @Override
    public void onProgress(int bookId, int progress, int downloadType) {
        if (null != mIVTDownloadCallback) {
            mIVTDownloadCallback.onProgress(bookId, progress, downloadType);
        }
    }

    @Override
    public void onComplete(int bookId, DownloaderInfo downloaderInfo, int downloadType) {
        // downloaderInfo is passed through as received; no copy is made.
        if (null != mIVTDownloadCallback) {
            mIVTDownloadCallback.onComplete(bookId, downloaderInfo, downloadType);
        }
    }

    @Override
    public void onError(int bookId, int errCode, DownloaderInfo downloaderInfo, int downloadType) {
        if (null != mIVTDownloadCallback) {
            mIVTDownloadCallback.onError(bookId, errCode, downloaderInfo, downloadType);
        }
    }

    @Override
    public void onFileSize(int bookId, long fileSize, int downloadType) {
        if (null != mIVTDownloadCallback) {
            mIVTDownloadCallback.onFileSize(bookId, fileSize, downloadType);
        }
    }

    @Override
    public void onUnzipStart(int bookId, DownloaderInfo downloaderInfo, int downloadType) {
        // Unzip events follow a completed download and reuse the same bookId and downloadType.
        if (null != mIVTDownloadCallback) {
            mIVTDownloadCallback.onUnzipStart(bookId, downloaderInfo, downloadType);
        }
    }

    @Override
    public void onUnzipComplete(int bookId, DownloaderInfo downloaderInfo, int downloadType) {
        if (null != mIVTDownloadCallback) {
            mIVTDownloadCallback.onUnzipComplete(bookId, downloaderInfo, downloadType);
        }
    }

    @Override
    public void onUnzipError(int bookId, String errMsg, DownloaderInfo downloaderInfo, int downloadType) {
        if (null != mIVTDownloadCallback) {
            mIVTDownloadCallback.onUnzipError(bookId, errMsg, downloaderInfo, downloadType);
        }
    }

}
