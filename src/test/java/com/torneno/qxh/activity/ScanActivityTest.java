/*
 * Checks the "can't read" screen: a synthetic NV21 frame with an ISBN bar code goes into the
 * ZXingView preview callback, and the ScanResultDialogFragment that follows is waited for.
 * scanUntilDialog() repeats the frame, moving app time on after each one, until that fragment
 * exists or the tries run out. The tests then check the timed close that the dialog starts, that
 * destroying the screen drops the pending close, and that offline the code is read again and again
 * but nothing is sent until the network comes back.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.view.zxing.ZXingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "Can't read": a camera frame showing a book's ISBN bar code is reported through bookSaveReason
 * and answered by a result dialog that closes the screen 2 s later; offline the scan restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    /** ShadowCamera's preview size. */
    private static final int W = 640, H = 480;

    @Before
    public void setUp() throws Exception {
        ScreenDump.startServer();
        // The server and permissions must be ready before ScanActivity starts.
        ScreenDump.grantPermissions();
        // The main screen, whose drawer opens this one, has already set up the SDK.
        VTBaseSDKManagerExt.getInstance().initialize(RuntimeEnvironment.getApplication());
    }

    /** An NV21 frame: the EAN-13 bar code of 978702000220(7) black on white, UV neutral. */
    private static byte[] isbnFrame() {
        // EAN13Writer is given 12 digits and adds the check digit itself; the 480x160 bit matrix
        // holds the bars.
        BitMatrix bars = new EAN13Writer().encode("978702000220", BarcodeFormat.EAN_13, 480, 160);
        byte[] frame = new byte[W * H * 3 / 2];
        // The Y plane (640 * 480 = 307200 bytes) is set to white, and the chroma bytes after it
        // are set to neutral 128.
        Arrays.fill(frame, 0, W * H, (byte) 255);
        Arrays.fill(frame, W * H, frame.length, (byte) 128);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // The bars are centred: x offset (640 - 480) / 2 = 80, y offset (480 - 160) /
                    // 2 = 160, so they cover rows 160..319.
                    frame[(160 + y) * W + 80 + x] = 0;
                }
            }
        }
        return frame;
    }

    /** Pushes the frame through the scanner's preview callback until the result dialog shows. */
    private static DialogFragment scanUntilDialog(FragmentActivity scan, int tries) throws Exception {
        ZXingView zxing = scan.findViewById(R.id.zxingview);
        byte[] frame = isbnFrame();
        // Each try waits 50 ms of real time and 200 ms of app time; 60 tries give the screen about
        // 12 s of app time.
        for (int i = 0; i < tries; i++) {
            zxing.onPreviewFrame(frame, null);
            Thread.sleep(50);
            ScreenDump.idle(200);
            // The fragment is found by its tag; it stays null until the screen has added the
            // result dialog.
            DialogFragment dialog = (DialogFragment) scan.getSupportFragmentManager()
                    .findFragmentByTag("ScanResultDialogFragment");
            if (dialog != null) {
                return dialog;
            }
        }
        // Null means no result dialog appeared within the given number of tries.
        return null;
    }

    private static FragmentActivity startScan() throws Exception {
        return (FragmentActivity) ScreenDump.start(
                new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)).get();
    }

    @Test
    public void isbnFrameIsReportedAndTheResultDialogClosesTheScreenAfterTwoSeconds() throws Exception {
        FragmentActivity scan = startScan();
        DialogFragment dialog = scanUntilDialog(scan, 60);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(scan.getString(R.string.thanks_feedback),
                ((TextView) dialog.getDialog().findViewById(R.id.tv_result)).getText().toString());
        // After 1.5 s the screen is still open; by 2.2 s it is finishing and the dialog's Dialog
        // is gone.
        ScreenDump.idle(1500);
        assertFalse(scan.isFinishing());
        ScreenDump.idle(700);
        assertTrue(scan.isFinishing());
        assertNull(dialog.getDialog());
    }

    @Test
    public void leavingWhileTheResultShowsDropsItsPendingClose() throws Exception {
        ActivityController<? extends Activity> controller = ScreenDump.start(
                new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class));
        FragmentActivity scan = (FragmentActivity) controller.get();
        assertNotNull(scanUntilDialog(scan, 60));
        // Runs the screen down to destroy while the result dialog and its pending close are still
        // live.
        controller.pause().stop().destroy();
        // delayHandler is private, so it is read through reflection; message 1 is the close that
        // the dialog queued.
        Field handler = ScanActivity.class.getDeclaredField("delayHandler");
        handler.setAccessible(true);
        assertFalse(((Handler) handler.get(scan)).hasMessages(1));
    }

    @Test
    public void offlineScanSendsNothingAndScansAgain() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the second half of the test can bring the network back.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        FragmentActivity scan = startScan();
        AtomicInteger sounds = new AtomicInteger();
        // Every media source the screen opens from here on increments the counter; each one gets a
        // 1000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        // Offline, 15 tries bring no result dialog and the screen stays open.
        assertNull(scanUntilDialog(scan, 15));
        assertTrue(sounds.get() > 0); // the scan cue: a code was read
        assertFalse(scan.isFinishing());

        // Once the same network is back, the same frame leads to the result dialog, so scanning
        // never stopped.
        shadowOf(cm).setActiveNetworkInfo(online);
        DialogFragment dialog = scanUntilDialog(scan, 60);
        assertTrue(dialog.getDialog().isShowing());
    }
}
