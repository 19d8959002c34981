package com.dravaren.basesdk.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Runs one task after a delay on the main thread; the wait can be paused, resumed and cancelled.
 * A new start replaces the waiting task.
 */
public class CountDownTask {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable mTask;
    private long mRemaining;
    private long mStartAt;
    private boolean mPaused;

    private final Runnable mFire = () -> {
        Runnable task = mTask;
        mTask = null;
        if (task != null) {
            task.run();
        }
    };

    /**
     * A delay of 0 or less runs the task on the next main-loop turn.
     */
    public void start(long delayMs, Runnable task) {
        cancel();
        mTask = task;
        mRemaining = Math.max(0, delayMs);
        schedule();
    }

    public void pause() {
        if (mTask == null || mPaused) {
            return;
        }
        mHandler.removeCallbacks(mFire);
        mRemaining = Math.max(0, mRemaining - (SystemClock.uptimeMillis() - mStartAt));
        mPaused = true;
    }

    public void resume() {
        if (mTask == null || !mPaused) {
            return;
        }
        schedule();
    }

    public void cancel() {
        mHandler.removeCallbacks(mFire);
        mTask = null;
        mPaused = false;
    }

    /**
     * True while a task waits, paused or not.
     */
    public boolean isRunning() {
        return mTask != null;
    }

    private void schedule() {
        mPaused = false;
        mStartAt = SystemClock.uptimeMillis();
        mHandler.postDelayed(mFire, mRemaining);
    }
}
