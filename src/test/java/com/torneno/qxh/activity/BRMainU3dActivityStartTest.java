/*
 * Starts BRMainU3dActivity against the stub server and follows the licence start through the main
 * looper: a refused licence, a missing network and the retry counter. An audio listener registered
 * before each start records the id of every sound begun, so tests count prompts, and the face is
 * read from the text of the UnityPlayer's first child. The retry test swaps RxJava's computation
 * scheduler for a TestScheduler to step the 15 s delay by hand; tearDown resets the plugins so a
 * failing test cannot leave the fake scheduler in place.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.fragment.dialog.ExpiredDialog;
import com.torneno.qxh.preview.VTCameraPreview;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The main screen started by intent: its pages, then the licence start on the network callback,
 * which the licence server refuses (311) -> the expiry dialog; offline at start; the retry rule.
 */
@RunWith(RobolectricTestRunner.class)
public class BRMainU3dActivityStartTest {

    /** Ids of the sounds started, in order (the system voices all have id 0). */
    private final List<Integer> mSounds = new ArrayList<>();
    private BRMainU3dActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ScreenDump.startServer();
        ScreenDump.grantPermissions();
        // Registered before the activity starts so a prompt played while it is created is counted
        // too.
        VTAudioCtrl.getInstance().registerAudioStateListener(new IAudioStateListener() {
            @Override
            public void onAudioStart(int type, int id) {
                mSounds.add(id);
            }

            @Override
            public void onAudioComplete(int type, int id) {
            }
        });
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    private void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BRMainU3dActivity.class);
        mActivity = (BRMainU3dActivity) ScreenDump.start(intent).get();
    }

    /** Runs the main looper until the condition holds, at most 10 s of app time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 steps of 20 ms app time, 10 s in all; the 10 ms real sleep lets replies from
        // server threads post to the looper before the next step.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean expiredShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only an ExpiredDialog counts; if another dialog was shown last, this is false.
        return dialog instanceof ExpiredDialog && dialog.isShowing();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String face() {
        ViewGroup unityPage = mActivity.findViewById(R.id.fl_unit);
        // The Unity page's first child is the UnityPlayer, whose first child is a TextView with
        // the face command the tests compare, e.g. "Canvas.ChangeFace 2".
        return ((TextView) ((UnityPlayer) unityPage.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void refusedLicenceOpensTheExpiryDialogWhoseCancelExits() throws Exception {
        start();
        assertTrue(mActivity.findViewById(R.id.sv_preview) instanceof VTCameraPreview);
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.drawer_left).getVisibility());
        waitFor(BRMainU3dActivityStartTest::expiredShowing);
        // By the time the expiry dialog shows, face 2 is set.
        assertEquals("Canvas.ChangeFace 2", face());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的激活码已经到期了~", text(dialog, R.id.tv_title));
        assertEquals("续费一年", text(dialog, R.id.tv_content));
        dialog.findViewById(R.id.tv_cancel).performClick();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void offlineAtStartShowsFaceEightAndRepeatsTheTipWithoutLicenceStart() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app start offline, so no licence start is sent and no
        // expiry dialog can appear.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        ScreenDump.idle(1000);
        assertEquals("Canvas.ChangeFace 8", face());
        // One tip in the first second, a second one after 15 s more of app time: the tip repeats
        // on a timer while offline.
        assertEquals(1, mSounds.size());
        ScreenDump.idle(15000);
        assertEquals(2, mSounds.size());
        assertFalse(expiredShowing());
    }

    @Test
    public void licenceRetriesThreeTimesAtOnceThenAfter15s() throws Exception {
        start();
        waitFor(BRMainU3dActivityStartTest::expiredShowing);
        mActivity.hideExpiredDialog();

        // Three immediate failures count retryInitCount down 2, 1, 0, each starting another
        // licence attempt at once.
        for (int left = 2; left >= 0; left--) {
            mActivity.onInitFail(1, "refused");
            assertEquals(left, mActivity.retryInitCount);
        }
        // the retries went out and were refused again
        waitFor(BRMainU3dActivityStartTest::expiredShowing);
        // Lets the prompt of the refused retries play out before the dialog is closed and the
        // sounds are counted.
        ScreenDump.idle(2000);
        mActivity.hideExpiredDialog();
        int sounds = mSounds.size();

        // With the count at 0 the next failure waits on the computation scheduler; the
        // TestScheduler holds that delay until its clock is moved.
        TestScheduler timer = new TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> timer);
        // This failure only plays a prompt: one new sound and no dialog.
        mActivity.onInitFail(1, "refused");
        ScreenDump.idle(1000);
        assertEquals(sounds + 1, mSounds.size());
        assertFalse(expiredShowing());
        // At 14 s nothing has fired and the count is still 0; one more second reaches 15 s, the
        // count is back to 3 and a retry is sent.
        timer.advanceTimeBy(14, TimeUnit.SECONDS);
        assertEquals(0, mActivity.retryInitCount);
        timer.advanceTimeBy(1, TimeUnit.SECONDS);
        assertEquals(3, mActivity.retryInitCount);
        // Real schedulers again, so the delayed retry can reach the server, be refused and reopen
        // the dialog.
        RxJavaPlugins.reset();
        waitFor(BRMainU3dActivityStartTest::expiredShowing);

        // an HTTP error only plays the weak-network tip and retries nothing
        ScreenDump.idle(2000);
        mActivity.hideExpiredDialog();
        sounds = mSounds.size();
        // With the count back at 3, this code plays one prompt, leaves the count at 3 and opens no
        // dialog.
        mActivity.onInitFail(130, "http");
        ScreenDump.idle(2000);
        assertEquals(sounds + 1, mSounds.size());
        assertEquals(3, mActivity.retryInitCount);
        assertFalse(expiredShowing());
    }
}
