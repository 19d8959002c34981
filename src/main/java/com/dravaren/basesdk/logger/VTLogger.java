/*
 * Prefixes each message with the caller's file and line, then echoes it to logcat when debuggable.
 * Lines at or above the level get a timestamp and the numeric priority and are queued to one
 * static single-thread executor. That thread appends them in order to a per-day file under the app
 * id's folder. A logger is built only through Builder, whose defaults are not debuggable, level
 * WARN and app id vtsdk.
 */
package com.dravaren.basesdk.logger;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Logger of an app: to logcat when debuggable, and lines at or above the log level (android.util.Log
 * priorities) appended to getLogPath()/log/<day>.log on a background thread.
 */
public class VTLogger {
    /**
     * A single thread runs the writes one at a time in submission order. It is static, so lines
     * from all VTLogger instances share one queue.
     */
    private static final ExecutorService sWriter = Executors.newSingleThreadExecutor();
    private final boolean mDebuggable;
    private final int mLogLevel;
    private final String mAppID;

    private VTLogger(Builder builder) {
        mDebuggable = builder.mDebuggable;
        mLogLevel = builder.mLogLevel;
        mAppID = builder.mAppID;
    }

    /**
     * The stack frame of the code that called the logging wrapper.
     */
    public static StackTraceElement getCallerStackTraceElement() {
        // 0 getStackTrace, 1 this method, 2 the wrapper, 3 its caller
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // The min keeps the index inside the array. The frame chosen is right only when exactly
        // one wrapper method sits between the logging code and this call.
        return trace[Math.min(3, trace.length - 1)];
    }

    public String getLogPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + mAppID;
    }

    public void v(StackTraceElement caller, String tag, String msg) {
        log(Log.VERBOSE, caller, tag, msg);
    }

    public void d(StackTraceElement caller, String tag, String msg) {
        log(Log.DEBUG, caller, tag, msg);
    }

    public void i(StackTraceElement caller, String tag, String msg) {
        log(Log.INFO, caller, tag, msg);
    }

    public void w(StackTraceElement caller, String tag, String msg) {
        log(Log.WARN, caller, tag, msg);
    }

    public void e(StackTraceElement caller, String tag, String msg) {
        log(Log.ERROR, caller, tag, msg);
    }

    private void log(int priority, StackTraceElement caller, String tag, String msg) {
        // The caller frame must be non-null, as its file name and line are read unconditionally.
        String text = "[" + caller.getFileName() + ":" + caller.getLineNumber() + "] " + msg;
        if (mDebuggable) {
            Log.println(priority, tag, text);
        }
        if (priority >= mLogLevel) {
            Date now = new Date();
            // A new SimpleDateFormat per call, since the class is not thread-safe. The timestamp
            // and the file day come from the same Date, so a line logged just before midnight
            // lands in that day's file.
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now)
                    + " " + priority + " " + tag + " " + text + "\n";
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
            // The line and its day are fixed on the caller's thread, so the timestamp is the
            // logging time even when the writer thread runs later.
            sWriter.execute(() -> write(day, line));
        }
    }

    private void write(String day, String line) {
        File dir = new File(getLogPath(), "log");
        // When the directory can't be made, the line is dropped without error.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        // Opened in append mode per line, so each day's file grows across calls and app runs.
        try (FileWriter writer = new FileWriter(new File(dir, day + ".log"), true)) {
            writer.write(line);
        } catch (IOException ignored) {
        }
    }

    public static class Builder {
        private boolean mDebuggable;
        private int mLogLevel = Log.WARN;
        private String mAppID = "vtsdk";

        public Builder setDebuggable(boolean debuggable) {
            mDebuggable = debuggable;
            return this;
        }

        public Builder setLogLevel(int logLevel) {
            mLogLevel = logLevel;
            return this;
        }

        public Builder setAppID(String appID) {
            mAppID = appID;
            return this;
        }

        public VTLogger build() {
            return new VTLogger(this);
        }
    }
}
