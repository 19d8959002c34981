/*
 * Fetches one URL into a preallocated temp file and renames it to the final name only after every
 * byte is in. start opens a first connection to learn the length and range support, then either
 * splits the body into byte ranges fetched by parallel threads or streams it through that same
 * connection. The reader threads share the mDownloaded counter and the volatile mStopped flag, and
 * progress passes through one synchronized method. start blocks its caller for the whole transfer.
 */
package com.dravaren.vtbrsdk.download;

import com.dravaren.vtbrsdk.download.listener.DownloadCallback;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Downloads one URL into dstDir/fileName through fileName.tmp. With several threads and a server
 * that takes byte ranges, each thread fetches one part; otherwise one connection reads it all. A
 * stopped download reports nothing.
 */
public class NewDownloader {
    private static final String TAG = NewDownloader.class.getSimpleName();
    private static final String TMP_SUFFIX = ".tmp";
    private static final int TIMEOUT_MS = 10000;
    public static final int ERROR_HTTP = 1;
    public static final int ERROR_IO = 2;

    private final int mId;
    private final String mUrl;
    private final DownloaderInfo mDownloaderInfo = new DownloaderInfo();
    private DownloadCallback mDownloadCallback;
    private volatile boolean mStopped;
    private final AtomicLong mDownloaded = new AtomicLong();
    private int mLastProgress = -1;

    public NewDownloader(int id, String url, String dstDir, String fileName) {
        mId = id;
        mUrl = url;
        mDownloaderInfo.dstPath = dstDir;
        mDownloaderInfo.fileName = fileName;
    }

    public void setDownloadCallback(DownloadCallback callback) {
        mDownloadCallback = callback;
    }

    public DownloaderInfo getDownloaderInfo() {
        return mDownloaderInfo;
    }

    public void stop() {
        mStopped = true;
    }

    /**
     * Blocks until the file is complete, failed or stopped.
     */
    public void start(int threadNum) {
        File dir = new File(mDownloaderInfo.dstPath);
        File tmp = new File(dir, mDownloaderInfo.fileName + TMP_SUFFIX);
        try {
            dir.mkdirs();
            HttpURLConnection conn = connect(null);
            // -1 when the server sends no Content-Length; that value is stored and reported as is.
            long size = conn.getContentLengthLong();
            mDownloaderInfo.fileSize = size;
            if (mDownloadCallback != null) {
                mDownloadCallback.onFileSize(mId, size);
            }
            try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
                // Sizes the temp file up front so range writers can seek anywhere; an unknown
                // length gives an empty file that grows as it is written.
                out.setLength(Math.max(size, 0));
            }
            // Parallel only with threadNum above 1, a known length and Accept-Ranges: bytes;
            // otherwise the body already open on conn is read from offset 0, and the probe
            // connection is dropped in the parallel case because each part opens its own ranged
            // request.
            if (threadNum > 1 && size > 0 && "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"))) {
                conn.disconnect();
                downloadParts(tmp, size, threadNum);
            } else {
                read(conn, tmp, 0);
            }
            // A stop ends the readers early, so the partial temp file is removed and no callback
            // fires.
            if (mStopped) {
                tmp.delete();
                return;
            }
            // Catches a body shorter or longer than the announced length; with an unknown length
            // there is nothing to compare.
            if (size > 0 && mDownloaded.get() != size) {
                throw new IOException("got " + mDownloaded.get() + " of " + size + " bytes");
            }
            File dst = new File(dir, mDownloaderInfo.fileName);
            dst.delete();
            if (!tmp.renameTo(dst)) {
                throw new IOException("rename failed: " + dst);
            }
            // Reread from disk so that an unknown length becomes the real size once the file is
            // complete.
            mDownloaderInfo.fileSize = dst.length();
            if (mDownloadCallback != null) {
                mDownloadCallback.onComplete(mId);
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "id=" + mId + ", url=" + mUrl + ": " + e.getMessage());
            tmp.delete();
            if (!mStopped && mDownloadCallback != null) {
                // A stopped download stays silent even on failure; HttpStatusException maps to
                // ERROR_HTTP and every other IOException to ERROR_IO.
                mDownloadCallback.onError(mId, e instanceof HttpStatusException ? ERROR_HTTP : ERROR_IO);
            }
        }
    }

    private void downloadParts(File tmp, long size, int threadNum) throws IOException {
        // Ceiling division, so the parts cover every byte, with inclusive range ends; the loop may
        // start fewer threads than asked, e.g. size 5 with 4 threads gives partSize 2 and ranges
        // 0-1, 2-3, 4-4.
        long partSize = (size + threadNum - 1) / threadNum;
        AtomicReference<IOException> failure = new AtomicReference<>();
        List<Thread> threads = new ArrayList<>();
        for (long from = 0; from < size; from += partSize) {
            long start = from;
            long end = Math.min(size, from + partSize) - 1;
            Thread thread = new Thread(() -> {
                try {
                    read(connect("bytes=" + start + "-" + end), tmp, start);
                } catch (IOException e) {
                    // Keeps only the first failure; the other parts still run to their end.
                    failure.compareAndSet(null, e);
                }
            });
            threads.add(thread);
            thread.start();
        }
        // Joins every part before checking for a failure; an interrupt restores the flag and
        // becomes an IOException, which start reports as ERROR_IO.
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    private HttpURLConnection connect(String range) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        if (range != null) {
            conn.setRequestProperty("Range", range);
        }
        int code = conn.getResponseCode();
        // A ranged request must answer 206 and a plain one 200; any other code, including a 200 to
        // a range request, becomes an HttpStatusException.
        if (code != (range != null ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK)) {
            conn.disconnect();
            throw new HttpStatusException("HTTP " + code);
        }
        return conn;
    }

    private void read(HttpURLConnection conn, File tmp, long offset) throws IOException {
        byte[] buffer = new byte[8192];
        // Each call opens its own RandomAccessFile, so parallel parts write through separate
        // handles to disjoint regions.
        try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
            out.seek(offset);
            int n;
            while (!mStopped && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                reportProgress(mDownloaded.addAndGet(n));
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Synchronized because part threads call it at the same time; it turns the running byte total
     * into a whole percent and fires only when that percent changes, e.g. 1000 of 2000 bytes gives
     * 50. Nothing is reported while the size is unknown.
     */
    private synchronized void reportProgress(long downloaded) {
        long size = mDownloaderInfo.fileSize;
        if (size <= 0 || mDownloadCallback == null) {
            return;
        }
        int progress = (int) (downloaded * 100 / size);
        if (progress != mLastProgress) {
            mLastProgress = progress;
            mDownloadCallback.onProgress(mId, progress);
        }
    }

    private static class HttpStatusException extends IOException {
        HttpStatusException(String msg) {
            super(msg);
        }
    }
}
