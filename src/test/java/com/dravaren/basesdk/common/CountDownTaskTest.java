/*
 * Drives CountDownTask on Robolectric's paused main looper, whose clock moves only when advance
 * idles it, so each delay is checked to the millisecond. A pause freezes the time left, resume
 * continues from it, a later start replaces the waiting action, and cancel drops it.
 */
package com.dravaren.basesdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CountDownTaskTest {

    /**
     * Runs every main-looper task that falls due within ms of simulated time; advance(0) runs only
     * tasks already due.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void pauseKeepsTheRemainingDelay() {
        AtomicInteger runs = new AtomicInteger();
        CountDownTask task = new CountDownTask();
        task.start(1000, runs::incrementAndGet);
        // 400 ms pass before the pause, so 600 ms remain; the 5000 ms while paused must not count.
        advance(400);
        task.pause();
        advance(5000);
        assertEquals(0, runs.get());
        assertTrue(task.isRunning());

        task.resume();
        // 599 ms after resume leave the action one millisecond short; the next millisecond reaches
        // 400 + 600 = 1000 and fires it.
        advance(599);
        assertEquals(0, runs.get());
        advance(1);
        assertEquals(1, runs.get());
        assertFalse(task.isRunning());
    }

    @Test
    public void cancelAndRestartDropTheWaitingTask() {
        AtomicInteger runs = new AtomicInteger();
        CountDownTask task = new CountDownTask();
        task.start(100, () -> runs.addAndGet(10));
        // The second start drops the first action, whose +10 would show in the count; a negative
        // delay is already due, so advance(0) runs it.
        task.start(-50, runs::incrementAndGet);
        advance(0);
        assertEquals(1, runs.get());

        task.start(100, runs::incrementAndGet);
        task.cancel();
        advance(1000);
        assertEquals(1, runs.get());
        assertFalse(task.isRunning());
    }
}
