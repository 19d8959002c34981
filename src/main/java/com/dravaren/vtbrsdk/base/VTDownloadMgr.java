/*
 * Facade over one AbstractVTDownload supplied by the caller. It forwards start, stop, query and
 * detach calls, so callers depend only on the abstract type. With a null backend, every call does
 * nothing and hasCurrentTask returns false.
 */
package com.dravaren.vtbrsdk.base;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

public class VTDownloadMgr {

    private static final String TAG = VTDownloadMgr.class.getSimpleName();

    /**
     * Fixed at construction with no setter, so changing the backend means building a new
     * VTDownloadMgr.
     */
    private AbstractVTDownload mAbstractVTDownload;

    public VTDownloadMgr(AbstractVTDownload abstractVTDownload) {
        mAbstractVTDownload = abstractVTDownload;
    }

    /**
     * 开启下载
     *
     * @param downLoadUrl  下载路径
     * @param autoBookId   AutoBookId
     * @param md5          md5
     * @param downloadType 下载种类
     */
    @SuppressLint("DefaultLocale")
    public void startDownload(@NonNull String downLoadUrl, int autoBookId, String md5, int downloadType) {
        if (null != mAbstractVTDownload) {
            // downloadType travels with the request and returns in every callback, which lets one
            // callback tell resource kinds apart.
            mAbstractVTDownload.startDownload(downLoadUrl, autoBookId, md5, downloadType);
        }
    }

    /**
     * 停止所有下载
     *
     * @param isDeleteAll 标识是否删除所有文件
     */
    public void stopDownloadAll(boolean isDeleteAll) {
        if (null != mAbstractVTDownload) {
            mAbstractVTDownload.stopDownloadAll(isDeleteAll);
        }
    }

    /**
     * 停止某个下载
     *
     * @param autoBookId autoBookId
     */
    public void stopDownload(int autoBookId) {
        if (null != mAbstractVTDownload) {
            mAbstractVTDownload.stopDownload(autoBookId);
        }
    }

    /**
     * 判断是否有正在下的任务
     *
     * @param autoBookId autoBookId
     * @return true:是 false:否
     */
    public boolean hasCurrentTask(int autoBookId) {
        if (null != mAbstractVTDownload) {
            // The id is passed straight through; with RealVTDownload, DownloadMgr decides what
            // counts as a current task.
            return mAbstractVTDownload.hasCurrentTask(autoBookId);
        }
        return false;
    }

    /**
     * 释放下载回调
     */
    public void onDetach() {
        if (null != mAbstractVTDownload) {
            // Detaching only clears the callback and does not stop downloads. They keep running,
            // and RealVTDownload's null checks drop their events.
            mAbstractVTDownload.onDetach();
        }
    }
}
