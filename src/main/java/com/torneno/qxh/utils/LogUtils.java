/*
 * Static wrappers that route each log level to one VTLogger, built when the class loads, with
 * debug output on and the app's package name as its ID.
 */
package com.torneno.qxh.utils;

import com.dravaren.basesdk.logger.VTLogger;

public class LogUtils {
    private static VTLogger logger = new VTLogger.Builder()
            .setDebuggable(true)
            .setLogLevel(5)
            .setAppID("com.torneno.qxh")
            .build();

    /**
     * Each wrapper passes VTLogger.getCallerStackTraceElement() along with the tag and text; the
     * five levels differ only in which logger method they call.
     */
    public static void i(String tag, String log) {
        logger.i(VTLogger.getCallerStackTraceElement(), tag, log);
    }

    public static void v(String tag, String log) {
        logger.v(VTLogger.getCallerStackTraceElement(), tag, log);
    }

    public static void d(String tag, String log) {
        logger.d(VTLogger.getCallerStackTraceElement(), tag, log);
    }

    public static void w(String tag, String log) {
        logger.w(VTLogger.getCallerStackTraceElement(), tag, log);
    }

    public static void e(String tag, String log) {
        logger.e(VTLogger.getCallerStackTraceElement(), tag, log);
    }

    public static String getLogPath() {
        return logger.getLogPath();
    }

}
