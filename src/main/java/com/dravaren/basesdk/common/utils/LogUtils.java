/*
 * Thin wrappers over android.util.Log that prefix every tag with VTSDK_, so SDK lines can be
 * filtered together.
 */
package com.dravaren.basesdk.common.utils;

import android.util.Log;

/**
 * Logging of the SDK layer.
 */
public class LogUtils {
    private static final String PREFIX = "VTSDK_";

    public static void d(String tag, String msg) {
        // String.valueOf makes a null message print as the text null.
        Log.d(PREFIX + tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(PREFIX + tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, String.valueOf(msg));
    }
}
