package com.dravaren.vtbrsdk.download.listener;

import com.dravaren.vtbrsdk.download.DownloaderInfo;

public interface IVTDownloadListener {
    void onStart(int bookId, int downloadType);

    void onProgress(int bookId, int progress, int downloadType);

    void onComplete(int bookId, DownloaderInfo downloaderInfo, int downloadType);

    void onError(int bookId, int errCode, DownloaderInfo downloaderInfo, int downloadType);

    void onFileSize(int bookId, long fileSize, int downloadType);

    void onUnzipStart(int bookId, DownloaderInfo downloaderInfo, int downloadType);

    void onUnzipComplete(int bookId, DownloaderInfo downloaderInfo, int downloadType);

    void onUnzipError(int bookId, String errMsg, DownloaderInfo downloaderInfo, int downloadType);
}
