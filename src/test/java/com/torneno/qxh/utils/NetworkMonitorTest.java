/*
 * Each test registers a NetworkMonitor against Robolectric's shadow ConnectivityManager and
 * records callbacks as letters, so the order of events is compared as one string.
 */
package com.torneno.qxh.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Registering while online is the main screen's only path to the licence start, so it must report
 * onAvailable at once; later only real changes are reported.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkMonitorTest {

    /**
     * "A" for each onAvailable and "D" for each onDisconnect; JUnit makes a new test instance per
     * test, so each test starts empty.
     */
    private final StringBuilder mEvents = new StringBuilder();
    private final NetworkMonitor.INetworkStateCallback mCallback = new NetworkMonitor.INetworkStateCallback() {
        @Override
        public void onAvailable() {
            mEvents.append("A");
        }

        @Override
        public void onDisconnect() {
            mEvents.append("D");
        }
    };

    @Test
    public void reportsOnlineAtRegistrationThenOnlyChanges() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        new NetworkMonitor(context).registerNetMonitor(mCallback);
        assertEquals("A", mEvents.toString());

        // Takes the callback the monitor registered with the system and calls it directly to
        // simulate network changes.
        ConnectivityManager.NetworkCallback system = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Trace to "ADA": the registration gave A, this available adds nothing, the first loss
        // gives D, the second loss adds nothing, and network 3 gives A.
        system.onAvailable(ShadowNetwork.newInstance(1));
        // The active network is cleared before the loss, so the loss happens with no network left,
        // as on a real disconnect.
        shadowOf(cm).setActiveNetworkInfo(null);
        system.onLost(ShadowNetwork.newInstance(1));
        system.onLost(ShadowNetwork.newInstance(2));
        system.onAvailable(ShadowNetwork.newInstance(3));
        assertEquals("ADA", mEvents.toString());
    }

    @Test
    public void reportsNothingWhenOfflineAtRegistration() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkMonitor monitor = new NetworkMonitor(context);
        monitor.registerNetMonitor(mCallback);
        assertEquals("", mEvents.toString());
        // With no active network at registration, the reported net type is 0.
        assertEquals(0, monitor.getCurrentNetType());
    }
}
