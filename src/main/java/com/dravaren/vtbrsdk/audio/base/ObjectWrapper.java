package com.dravaren.vtbrsdk.audio.base;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Carries a value set on another thread; get waits up to 200 ms for it and then returns what it
 * has, which is null if nothing was set.
 */
public class ObjectWrapper<T> {
    private static final long WAIT_MS = 200;

    private final CountDownLatch mLatch = new CountDownLatch(1);
    private volatile T mObject;

    public void set(T object) {
        mObject = object;
        mLatch.countDown();
    }

    public T get() {
        try {
            mLatch.await(WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return mObject;
    }
}
