/*
 * Events of one download, each tagged with the id the downloader was created with.
 */
package com.dravaren.vtbrsdk.download.listener;

public interface DownloadCallback {
    void onProgress(int id, int progress);

    void onComplete(int id);

    void onError(int id, int error);

    void onFileSize(int id, long size);
}
