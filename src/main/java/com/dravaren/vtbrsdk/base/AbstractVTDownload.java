/*
 * Defines the contract for a download backend. It has four abstract operations keyed by book id,
 * plus the callback interface a backend uses to report download and unzip stages, each tagged with
 * the book id and download type. The callback sits in a public field set at construction. onDetach
 * nulls it, so every event path must check it for null before calling.
 */
package com.dravaren.vtbrsdk.base;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.dravaren.vtbrsdk.download.DownloaderInfo;

public abstract class AbstractVTDownload {
    /**
     * Callbacks come in two phases: download (start, size, progress, complete or error), then
     * unzip (start, complete or error).
     */
    public interface IVTDownloadCallback {
        void onStart(int bookId, int downloadType);
        void onProgress(int bookId, int progress, int downloadType);
        void onComplete(int bookId, DownloaderInfo downloaderInfo, int downloadType);
        void onError(int bookId, int errCode, DownloaderInfo downloaderInfo, int downloadType);
        void onFileSize(int bookId, long fileSize, int downloadType);
        void onUnzipStart(int bookId, DownloaderInfo downloaderInfo, int downloadType);
        void onUnzipComplete(int bookId, DownloaderInfo downloaderInfo, int downloadType);
        void onUnzipError(int bookId, String errMsg, DownloaderInfo downloaderInfo, int downloadType);
    }
    /**
     * This field is public and mutable, and it becomes null after onDetach.
     */
    public IVTDownloadCallback mIVTDownloadCallback;
    public AbstractVTDownload(IVTDownloadCallback iVTDownloadCallback) {
        mIVTDownloadCallback = iVTDownloadCallback;
    }
    // 开始下载某个资源
    @SuppressLint("DefaultLocale")
    public abstract void startDownload(@NonNull String url, int bookId, String md5, int downloadType);
    // 停止所有下载
    public abstract void stopDownloadAll(boolean isDeleteAll);
    // 停止某个下载
    public abstract void stopDownload(int bookId);
    // 判断当前有没有任务正在下载
    public abstract boolean hasCurrentTask(int autoBookId);

    /**
     * 释放下载回调
     */
    public void onDetach() {
        mIVTDownloadCallback = null;
    }
}
