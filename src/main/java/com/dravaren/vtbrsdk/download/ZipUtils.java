/*
 * Extracts every entry of a zip into a destination folder using a fixed pool of three threads.
 * Directory entries are created on the calling thread and file entries are submitted to the pool.
 * The caller then waits on each future in turn, so the method returns only after all files are
 * written, or it rethrows the first failure it meets.
 */
package com.dravaren.vtbrsdk.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Unzips an archive into a folder, its entries spread over a few threads.
 */
public class ZipUtils {
    private static final int THREAD_NUM = 3;

    public interface UnzipCallback {
        /**
         * @param progress 0..100, after each file
         */
        void onProgress(int progress);
    }

    public void unzipMultiThread(String zipPath, String destDir, UnzipCallback callback) throws Exception {
        File dest = new File(destDir).getCanonicalFile();
        ExecutorService executor = Executors.newFixedThreadPool(THREAD_NUM);
        // The archive stays open until every future has been waited on, because the pool tasks
        // read from this same ZipFile.
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());
            List<Future<?>> futures = new ArrayList<>();
            AtomicInteger done = new AtomicInteger();
            for (ZipEntry entry : entries) {
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    // Directories count toward done but send no progress; e.g. one folder and
                    // three files give 50, 75 and 100.
                    done.incrementAndGet();
                    continue;
                }
                futures.add(executor.submit(() -> {
                    extract(zipFile, entry, target);
                    if (callback != null) {
                        // Runs on a pool thread after the file is fully written; with several
                        // threads the percents can arrive out of order.
                        callback.onProgress(done.incrementAndGet() * 100 / entries.size());
                    }
                    return null;
                }));
            }
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    // Unwraps the task's exception so the caller sees the IOException itself
                    // rather than ExecutionException.
                    throw (Exception) e.getCause();
                }
            }
        } finally {
            // shutdownNow also interrupts tasks still running when an earlier entry failed.
            executor.shutdownNow();
        }
    }

    private static void extract(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = zipFile.getInputStream(entry); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
