/*
 * Runs file downloads for numbered tasks and relays their events to one listener. A start call
 * counts repeated starts of the same task id and removes leftover files. It then stops and forgets
 * every running downloader and launches a NewDownloader on its own thread per url, registered in a
 * map under the task id. The downloaders call back into this object, which forwards progress,
 * size, completion and error events with the tag of the latest start. A finished firmware download
 * is unzipped before its entry leaves the map, and the retry counter, tag and task ids are shared
 * state that a later start or a completion overwrites.
 */
package com.dravaren.vtbrsdk.download;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.dravaren.basesdk.common.utils.FileUtils;
import com.dravaren.vtbrsdk.download.listener.DownloadCallback;
import com.dravaren.vtbrsdk.download.listener.IVTDownloadListener;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Implements DownloadCallback so that each NewDownloader it creates reports its events back here.
 */
public class DownloadMgr implements DownloadCallback {

    private static final String TAG = DownloadMgr.class.getSimpleName();
    private static final String TAG_APK_SUFFIX = "update.apk";
    private static final String TAG_FW_SUFFIX = ".zip";
    private static final String TAG_FW_TMP_SUFFIX = ".tmp";
    /**
     * Upper value of the retry counter, and also the thread count used by the first attempt of a
     * task.
     */
    public static final int DEFAULT_DOWNLOAD_THREAD_NUM = 5;
    /**
     * Tags choose the file name a downloader writes and whether a finished download is unzipped,
     * and every callback reports them back to the listener.
     */
    public static final int TAG_APK = 1;
    public static final int TAG_FW = 2;
    public static final int TAG_STORY = 3;
    public static final int TAG_KNOWLEDGE = 4;
    /**
     * Tag of the most recent start, read by every callback, so events from any running download
     * carry this value.
     */
    private int mTag;
    /** Downloader列表 */
    public Map<Integer, NewDownloader> mDownloaderList;
    /** 下载listener */
    private IVTDownloadListener downloadListener;
    /**
     * Held weakly so this manager does not keep the context alive; get() may return null once it
     * has been collected.
     */
    private WeakReference<Context> mContext;

    /**
     * Task id of the last start call; a start with the same id counts as a retry.
     */
    private int mPreviousTaskId;
    /**
     * Task whose firmware temp file the next start removes, before this field is set to the new
     * id.
     */
    private int mCurrentDownloadTaskId;
    /** 用于控制下载失败重试的次数  */
    private int mDownloadThreadNum;

    private CountDownLatch latch;

    public DownloadMgr(Context context, IVTDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        mContext = new WeakReference<>(context);
        mTag = 0;
        mPreviousTaskId = 0;
        mCurrentDownloadTaskId = 0;
        mDownloadThreadNum = DEFAULT_DOWNLOAD_THREAD_NUM;

        // Concurrent map because downloader threads call back and remove entries while start and
        // stop run on other threads.
        mDownloaderList = new ConcurrentHashMap<Integer,NewDownloader>();
    }

    /** 开始下载指定url的文件
     *  @param url 要下载的文件的url链接
     *  @param index 表示当前要下载的文件的id
     * */
    @SuppressLint("DefaultLocale")
    public synchronized void startDownload(@NonNull String url, int tag, String dstPath, int index) {
        LogUtils.d(TAG, String.format("startDownload[url=%s, tag=%d, dstPath=%s, index=%d]", url, tag, dstPath, index));
        // The array version takes the same monitor again; Java locks are reentrant, so this does
        // not block.
        startDownload(new String[]{url}, tag, dstPath, index);
    }

    /** 下载多个文件
     *  @param urls 下载url列表
     *  @param tag 用于确定Downloader类型
     * */
    @SuppressLint("DefaultLocale")
    public void startDownload(@NonNull String[] urls, int tag, String dstPath, int taskId) {
        synchronized (this) {
            LogUtils.d(TAG, String.format("startDownload[url=%s, tag=%d, dstPath=%s, index=%d]", Arrays.toString(urls), tag, dstPath, taskId));
            if (urls.length == 0) {
                LogUtils.e(TAG, "<startDownload> urls is empty");
                return;
            }

            // Example: the first start of task 9 sets the counter to 5, starts two to five of task
            // 9 lower it to 4, 3, 2 and 1, and the sixth reaches 0 and is refused. A start with
            // any other id resets it.
            if (mPreviousTaskId == taskId) {
                mDownloadThreadNum--;
                LogUtils.w(TAG, "<startDownload> it's a retry task, mDownloadThreadNum=" + mDownloadThreadNum);
            } else {
                mPreviousTaskId = taskId;
                mDownloadThreadNum = DEFAULT_DOWNLOAD_THREAD_NUM;
                LogUtils.w(TAG, "<startDownload> it's a new task, mDownloadThreadNum=" + mDownloadThreadNum);
            }

            // A refused start returns without a listener call and without stopping the running
            // downloads.
            if (mDownloadThreadNum <= 0) {
                LogUtils.e(TAG, "<startDownload> task=" + taskId + "has retry max times");
                return;
            }

            // Only APK downloads empty the whole folder; files are removed but subfolders stay,
            // since deleteFile skips directories.
            if (tag == TAG_APK) {
                clearDir(dstPath);
            }

            deleteFile(new File(dstPath, taskId + TAG_FW_SUFFIX));
            // Uses the previous task's id, read before it is overwritten: going from task 7 to
            // task 9 removes 9.zip and 7.zip.tmp.
            deleteFile(new File(dstPath, mCurrentDownloadTaskId + TAG_FW_SUFFIX + TAG_FW_TMP_SUFFIX));

            mCurrentDownloadTaskId = taskId;
            // mTag must be set before generateDownloader runs, because it picks the file name from
            // this tag.
            mTag = tag;
            // The task's book folder is emptied and recreated, so no marker or files from an
            // earlier unzip remain.
            String bookPath = PathUtils.getBookFilesPath(mContext.get(), taskId);
            if (bookPath != null) {
                LogUtils.e(TAG, "<startDownload> deleteDir" + bookPath);
                FileUtils.deleteDir(new File(bookPath));
                FileUtils.createDir(bookPath);
            }
            if (downloadListener != null){
                downloadListener.onStart(taskId, mTag);
            }
            // 先停止之前的全部下载
            stopDownloadAll();

            int threadNum = mDownloadThreadNum;
            for (int index = 0; index < urls.length; ++index) {
                NewDownloader downloader = generateDownloader(taskId, urls[index], dstPath);
                mDownloaderList.put(taskId, downloader);
                // The counter, read under the lock, is passed as the downloader's thread count, so
                // each retry downloads with one thread fewer than the last.
                new Thread(() -> downloader.start(threadNum)).start();
            }
        }
    }

    /**
     * 根据下载id判断是否存在对应的Downloader
     * @param downloadId downloadId
     * @return 是否存在
     */
    public boolean hasCurrentTask(int downloadId) {
        // True from a start until onComplete or onError removes the entry or a stop clears the
        // map; for firmware it stays true while unzipping.
        LogUtils.d(TAG,"check="+mDownloaderList.containsKey(downloadId));
        return mDownloaderList.containsKey(downloadId);
    }

    /**
     * 停止指定id的下载
     */
    public void stopDownload(int downloadId){
        // Only asks the downloader to stop; this call does not remove its entry from the map.
        NewDownloader downloader = mDownloaderList.get(downloadId);
        if (downloader != null){
            downloader.stop();
        }
    }

    /**
     * 停止全部下载
     */
    private void stopDownloadAll(){
        LogUtils.d(TAG, "<stopDownloadAll-start size="+mDownloaderList.size()+ ", " +
                "list="+mDownloaderList);

        for (Integer key : mDownloaderList.keySet()) {
            NewDownloader downloader = mDownloaderList.get(key);
            if (downloader != null){
                LogUtils.d(TAG, "<stopDownloadAll> id="+key+" going stop");
                downloader.stop();
            }
        }
        LogUtils.e(TAG, "stopDownloadAll");
        // Clearing after stopping means later callbacks from these downloaders find no entry, so
        // onComplete ignores them.
        mDownloaderList.clear();
    }

    public void stopDownloadAll(boolean isReset) {
        // With reset, the next start of any id other than 0 begins with the full count.
        if (isReset) {
            mDownloadThreadNum = DEFAULT_DOWNLOAD_THREAD_NUM;
            mPreviousTaskId = 0;
        }
        stopDownloadAll();
        LogUtils.d(TAG, "needReset="+isReset+", mDownloadThreadNum=" + mDownloadThreadNum);
    }

    /**
     * 根据下载路径清空文件夹
     * @param dstPath
     */
    public static void clearDir(String dstPath) {
        // A null path does nothing.
        if (dstPath == null) {
            return;
        }
        File dir = new File(dstPath);
        if (dir.exists() && dir.isDirectory()) {
            File[] tmps = dir.listFiles();
            for (int i = 0; i < tmps.length; i++) {
                deleteFile(tmps[i]);
            }
        }
    }

    /**
     * 删除指定文件（先重命名再删除）
     * @param file
     */
    public static void deleteFile(File file) {
        if (file != null && file.exists() && file.isFile()) {
        	// The timestamp suffix gives a fresh name, and renaming first frees the original path
        	// before the file is deleted.
        	File toDelete = new File(file.getAbsolutePath()+System.currentTimeMillis());
            file.renameTo(toDelete);
            toDelete.delete();
        }
    }

    @Override
    public void onProgress(int downloadId, int progress) {
        // Forwarded with mTag, which is the tag of the latest start, not necessarily that of the
        // reporting download.
        LogUtils.d(TAG, "<onProgress> [downloadId=" + downloadId+" progress="+progress+"]");
        if (downloadListener != null){
            downloadListener.onProgress(downloadId, progress, mTag);
        }
    }

    @Override
    public void onComplete(int index) {
        // A downloader no longer in the map was stopped by a later start or stopDownloadAll, so
        // its completion is dropped like that of any stopped download.
        NewDownloader downloader = mDownloaderList.get(index);
        if (downloader == null) {
            return;
        }
        DownloaderInfo downloaderInfo = downloader.getDownloaderInfo();
        if (downloadListener != null) {
            downloadListener.onComplete(index, downloaderInfo, mTag);
        }
        // Success restores the full count, so the next start of the same id counts down from 4
        // again.
        mDownloadThreadNum = DEFAULT_DOWNLOAD_THREAD_NUM;
        LogUtils.e(TAG, "<onComplete> [downloadId=" + index+" , infoSize="+downloaderInfo.fileSize+"]");
        // Firmware entries stay in the map until unzipFW ends, while entries for other tags leave
        // at once.
        if (mTag == TAG_FW) {
            unzipFW(downloaderInfo, index);
        } else {
            mDownloaderList.remove(index);
        }
    }

    @Override
    public void onError(int index, int error) {
        // The listener gets null info when the downloader was already removed, as after a stop.
        DownloaderInfo downloaderInfo = null;
        NewDownloader downloader = mDownloaderList.get(index);
        if (downloader != null) {
            downloaderInfo = downloader.getDownloaderInfo();
        }

        LogUtils.e(TAG, "<onError> [index=" + index + " , infoSize="
                + (downloaderInfo != null ? String.valueOf(downloaderInfo.fileSize) : "null") + "]");
        if (downloadListener != null){
            downloadListener.onError(index, error, downloaderInfo, mTag);
        }
        mDownloaderList.remove(index);
    }

    @Override
    public void onFileSize(int index, long size) {
        if (downloadListener != null) {
            downloadListener.onFileSize(index, size, mTag);
        }
    }

    private NewDownloader generateDownloader(int downloadId, String srcUrl, String dstPath) {
        String fileName = "";
        // Firmware files are named by task id, so task 9 writes 9.zip, the same file startDownload
        // removes. APK downloads always write update.apk, and other tags get no name here.
        if (mTag == TAG_FW) {
            fileName = downloadId + TAG_FW_SUFFIX;
        } else if (mTag == TAG_APK) {
            fileName = TAG_APK_SUFFIX;
        }

        NewDownloader newDownloader = new NewDownloader(downloadId, srcUrl, dstPath, fileName);
        newDownloader.setDownloadCallback(this);
        return newDownloader;
    }

    private void unzipFW(DownloaderInfo downloaderInfo, int downloadId) {
        if (downloadListener != null){
            downloadListener.onUnzipStart(downloadId, downloaderInfo, mTag);
        }

        // Path rebuilt from the downloader's info, matching the folder and name given in
        // generateDownloader.
        String zipFile =  downloaderInfo.dstPath + File.separator +downloaderInfo.fileName;
        LogUtils.d(TAG, "<unzipFW> start unzipMultiThread: "+zipFile);
        try {
            // Unzips into the app files folder on the thread that reported completion, so that
            // thread is blocked until the unzip finishes; the progress callback does nothing.
            new ZipUtils().unzipMultiThread(zipFile, PathUtils.getAppFilesDirPath(mContext.get()), progress -> zipCallBack(progress));

            LogUtils.d(TAG, "<unzipFW> unzipMultiThread complete: " + zipFile);
            // The zip is deleted after both success and failure.
            deleteFile(new File(zipFile));

            // The marker file unzip.txt is created in the folder of the unzipped task. It is only
            // written when unzipping succeeded.
            String bookPath = PathUtils.getBookFilesPath(mContext.get(), downloadId);
            if (bookPath != null) {
                File unzipLogFile = new File(bookPath, "unzip.txt");
                unzipLogFile.createNewFile();
            }

            if (downloadListener != null){
                downloadListener.onUnzipComplete(downloadId, downloaderInfo, mTag);
            }

        } catch (Exception e) {
            LogUtils.d(TAG, "<unzipFW> unzipMultiThread error: " + zipFile);
            LogUtils.e(TAG, "<unzipFW> exception: " + e.getMessage());
            deleteFile(new File(zipFile));
            String errorMsg =  "[" + zipFile + "] unzipMultiThread exception: " + e.getMessage();
            if (downloadListener != null){
                downloadListener.onUnzipError(downloadId, errorMsg, downloaderInfo, mTag);
            }
        }
        // Removed only after the listener has been told, so hasCurrentTask stays true through the
        // whole unzip.
        mDownloaderList.remove(downloadId);
    }

    private void zipCallBack(int progress){
    }
}
