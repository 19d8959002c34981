/*
 * Adds up page-audio play time in one process-wide instance. Each start records a time under an
 * id; a matching stop adds the elapsed time to one running total. uploadData logs that total and
 * zeroes it. All methods are synchronized, so calls from any thread share the map and the total.
 */
package com.dravaren.vtbrsdk.utils;

import android.util.SparseArray;

/**
 * Keeps how long each page audio played; uploadData logs and forgets what was kept.
 */
public class BehaviorTracker {
    private static final String TAG = BehaviorTracker.class.getSimpleName();

    private final SparseArray<Long> mStartTicks = new SparseArray<>();
    private long mPlayedMs;

    private BehaviorTracker() {
    }

    private static class SingletonHolder {
        private static final BehaviorTracker sInstance = new BehaviorTracker();
    }

    public static BehaviorTracker getInstance() {
        return SingletonHolder.sInstance;
    }

    public synchronized void startPageAudio(int id) {
        // A second start with the same id replaces the earlier start time.
        mStartTicks.put(id, System.currentTimeMillis());
    }

    public synchronized void stopPageAudio(int id) {
        Long start = mStartTicks.get(id);
        // A stop without a start adds nothing.
        if (start != null) {
            mPlayedMs += System.currentTimeMillis() - start;
            mStartTicks.remove(id);
        }
    }

    public synchronized void stopTrack() {
        // Open starts are dropped without adding their time; the running total is kept.
        mStartTicks.clear();
    }

    public synchronized void uploadData() {
        LogUtils.i(TAG, "page audio played ms=" + mPlayedMs);
        mPlayedMs = 0;
    }
}
