package com.dravaren.vtbrsdk.utils;

import android.content.Context;

import androidx.annotation.Nullable;

import java.io.File;

/**
 * Where a book's audio pack lives: the pack unzips into the app files dir, one folder per bookId,
 * holding the two JSON configs and the audio files they name.
 */
public class PathUtils {

    private static final String BOOK_AUDIO_CONFIG = "audio_config.json";
    private static final String FINGER_AUDIO_CONFIG = "finger_config.json";

    @Nullable
    public static String getAppFilesDirPath(@Nullable Context context) {
        if (context == null || context.getFilesDir() == null) {
            return null;
        }
        return context.getFilesDir().getAbsolutePath();
    }

    @Nullable
    public static String getBookFilesPath(@Nullable Context context, int bookId) {
        String root = getAppFilesDirPath(context);
        return root == null ? null : root + File.separator + bookId;
    }

    @Nullable
    public static String getBookAudioConfigPath(@Nullable Context context, int bookId) {
        String bookDir = getBookFilesPath(context, bookId);
        return bookDir == null ? null : bookDir + File.separator + BOOK_AUDIO_CONFIG;
    }

    @Nullable
    public static String getFingerAudioConfigPath(@Nullable Context context, int bookId) {
        String bookDir = getBookFilesPath(context, bookId);
        return bookDir == null ? null : bookDir + File.separator + FINGER_AUDIO_CONFIG;
    }
}
