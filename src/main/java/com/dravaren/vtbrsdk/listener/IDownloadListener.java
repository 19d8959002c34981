package com.dravaren.vtbrsdk.listener;

/**
 * isForeground: the download is for the book in front of the camera.
 */
public interface IDownloadListener {
    void onDownloadPrepare(int bookId, boolean isForeground);

    void onDownloadStart(int bookId, boolean isForeground);

    void onDownloading(int bookId, int progress, boolean isForeground);

    void onDownloadEnd(int bookId, boolean isForeground);

    void onDownloadFail(int bookId, boolean isForeground);

    void onUnzipStart(int bookId, boolean isForeground);

    boolean onUnzipComplete(int bookId, boolean isForeground);

    void onUnzipError(int bookId, String error, boolean isForeground);
}
