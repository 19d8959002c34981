/*
 * Each test starts the audio controller, clears the static WeakNetwork.weakNetAudioLastTime, and
 * makes a fresh WeakNetwork, because both the run of unstable times and the last-prompt time carry
 * over from call to call. checkWeakNetwork takes the elapsed time in milliseconds and returns one
 * of the class's constants.
 */
package com.torneno.qxh.utils;

import static org.junit.Assert.assertEquals;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The classes a recognition's elapsed time falls in: fast, unstable (four 2.5-5 s in a row), low
 * (5-8 s) and timeout (over 8 s, or 19 when its prompt can't play now).
 */
@RunWith(RobolectricTestRunner.class)
public class WeakNetworkTest {
    private WeakNetwork mWeakNetwork;

    @Before
    public void setUp() {
        VTAudioCtrl.getInstance().init(RuntimeEnvironment.getApplication());
        // The field is static and would keep its value from an earlier test.
        WeakNetwork.weakNetAudioLastTime = 0;
        mWeakNetwork = new WeakNetwork(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        VTAudioCtrl.getInstance().release();
    }

    @Test
    public void onlyFourUnstableTimesInARowMakeTheNetworkUnstable() {
        // 2500 is not counted; had it been, the third 3000 below would be the fourth in a row, and
        // the run of 4000s shows four are enough.
        assertEquals(WeakNetwork.NETWORK_NORMAL, mWeakNetwork.checkWeakNetwork(2500));
        for (int i = 0; i < 3; i++) {
            assertEquals(WeakNetwork.NETWORK_NORMAL, mWeakNetwork.checkWeakNetwork(3000));
        }
        assertEquals(WeakNetwork.NETWORK_NORMAL, mWeakNetwork.checkWeakNetwork(1000));
        // 5000 is still treated as normal, not low.
        assertEquals(WeakNetwork.NETWORK_NORMAL, mWeakNetwork.checkWeakNetwork(5000));

        // 5001 is the first value in the low band.
        assertEquals(WeakNetwork.NETWORK_LOW, mWeakNetwork.checkWeakNetwork(5001));
        for (int i = 0; i < 3; i++) {
            assertEquals(WeakNetwork.NETWORK_NORMAL, mWeakNetwork.checkWeakNetwork(4000));
        }
        // The fourth 4000 in a row reports unstable.
        assertEquals(WeakNetwork.NETWORK_UNSTABLE, mWeakNetwork.checkWeakNetwork(4000));
        // After unstable is reported the count starts over, so the next 4000 is normal again.
        assertEquals(WeakNetwork.NETWORK_NORMAL, mWeakNetwork.checkWeakNetwork(4000));
    }

    @Test
    public void aTimeoutIsReportedAsSuchOnlyWhenItsPromptCanPlay() {
        // 8000 is still low; the state this call leaves is what keeps 8001 from playing its
        // prompt.
        assertEquals(WeakNetwork.NETWORK_LOW, mWeakNetwork.checkWeakNetwork(8000));
        assertEquals(WeakNetwork.NETWORK_TIMEOUT_NO_PLAY_VIDEO, mWeakNetwork.checkWeakNetwork(8001));

        // Both the playing audio and the last-prompt time are cleared, so the 9000 call can report
        // a plain timeout.
        VTAudioCtrl.getInstance().stopAllAudios();
        WeakNetwork.weakNetAudioLastTime = 0;
        assertEquals(WeakNetwork.NETWORK_TIMEOUT, mWeakNetwork.checkWeakNetwork(9000));
        // Only the audio is stopped here; the state left by the first 9000 call still blocks the
        // prompt.
        VTAudioCtrl.getInstance().stopAllAudios();
        assertEquals(WeakNetwork.NETWORK_TIMEOUT_NO_PLAY_VIDEO, mWeakNetwork.checkWeakNetwork(9000));
    }
}
