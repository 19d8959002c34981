/*
 * File helpers: they write bitmaps or raw bytes into a directory created on demand, read an image
 * back, remove a directory tree and list a directory newest first. I/O failures while writing are
 * logged and reported as false rather than thrown.
 */
package com.dravaren.basesdk.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileUtils {
    private static final String TAG = "FileUtils";

    /**
     * Saves the bitmap as PNG into dir/name, creating dir; false on failure.
     */
    public static boolean saveFile(Bitmap bitmap, String dir, String name) {
        // The result of createDir is not checked here. If the directory is missing, opening the
        // stream throws a FileNotFoundException, an IOException, so the method still returns
        // false.
        createDir(dir);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            // PNG is lossless; for that format compress ignores the quality value of 100.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtils.w(TAG, "saveFile: " + e);
            return false;
        }
    }

    /**
     * Writes the bytes to dir/name, creating dir; false on failure.
     */
    public static boolean saveFile(byte[] data, String dir, String name) {
        // Null data returns false before any directory is created.
        if (data == null) {
            return false;
        }
        createDir(dir);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            LogUtils.w(TAG, "saveFile: " + e);
            return false;
        }
    }

    @Nullable
    public static Bitmap readFile2Bitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static boolean createDir(String dir) {
        File file = new File(dir);
        // True when the path already is a directory or mkdirs made it. An existing plain file at
        // that path gives false.
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static boolean deleteDir(File dir) {
        // A null or missing path counts as already deleted. Children are removed first because
        // File.delete does not remove a non-empty directory, and the result reflects the top
        // directory alone.
        if (dir == null || !dir.exists()) {
            return true;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return dir.delete();
    }

    /**
     * The files of dir, newest first; null when dir can't be listed.
     */
    @Nullable
    public static List<File> sortByTimeDescend(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return null;
        }
        List<File> list = new ArrayList<>(Arrays.asList(files));
        // Comparing b before a sorts by descending modification time. The sort is stable, so files
        // with equal times keep their listing order.
        Collections.sort(list, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return list;
    }
}
