/*
 * Drives the QR activation screen end to end: each test starts it through ScreenDump, feeds its
 * ZXingView synthetic camera frames and checks the dialog, toast, popup and sounds for each answer
 * that the ScreenDump server gives a paper code. setUp maps each named sound asset to its start
 * offset and hooks the media data source, so mSounds records every sound in the order it plays.
 * Tests run in a fixed order: start() first, then scan(), then waitFor() on what the answer should
 * show. waitFor() and scan() both move the main looper in 20 ms steps, so delays in the screen
 * pass in app time.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.net.AppError;
import com.torneno.qxh.net.HttpResult;
import com.torneno.qxh.net.SimpleCallback;
import com.torneno.qxh.view.zxing.ZXingView;

import io.reactivex.Flowable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * QR activation: a paper code's QR in a camera frame -> /read/activation -> getLicense, which the
 * licence server refuses -> the dialog, toast or tip for each answer; the guide popup.
 */
@RunWith(RobolectricTestRunner.class)
public class QRCodeScanActivityTest {

    /**
     * The scan helper counts plays of this sound to know that the screen has read a code.
     */
    private static final String SCAN_SOUND = "sys_startup_qrcode_scan_ef.mp3";

    /** The screen's sounds in the order it plays them (null: another sound). */
    private final List<String> mSounds = new ArrayList<>();
    /**
     * Set by start(); scan() and the dialog checks read through it, so start() must run first in
     * each test.
     */
    private QRCodeScanActivity mActivity;

    @Before
    public void setUp() throws Exception {
        // The server and granted permissions must exist before the activity starts, since it asks
        // for permissions and calls the server from its first frames.
        ScreenDump.startServer();
        ScreenDump.grantPermissions();
        Context context = RuntimeEnvironment.getApplication();
        // Sound assets are told apart by where they begin in the packed asset file, because the
        // data source hook receives only a descriptor and an offset.
        Map<Long, String> byOffset = new HashMap<>();
        for (String name : new String[]{SCAN_SOUND, "sys_startup_qrcode_invalid.mp3",
                "sys_startup_qrcode_false.mp3", "sys_startup_qrcode_limit.mp3", "sys_network_disconnection.mp3"}) {
            byOffset.put(context.getAssets().openFd(name).getStartOffset(), name);
        }
        // Every time a player is given an asset descriptor, the sound's name is looked up by its
        // offset and appended to mSounds; the offset itself is returned as the data source's key.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            mSounds.add(byOffset.get(offset));
            return String.valueOf(offset);
        });
    }

    private void start() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRCodeScanActivity.class);
        mActivity = (QRCodeScanActivity) ScreenDump.start(intent).get();
        // Lets the screen finish its start-up work, including its first sound, before the test
        // goes on.
        ScreenDump.idle(1500);
    }

    /**
     * Hands the camera 640x480 NV21 preview frames showing text's QR code until the screen has
     * read it (its scan sound starts).
     */
    private void scan(String text) throws Exception {
        // The 300 px QR is centred: it starts at x = (640 - 300) / 2 = 170 and y = (480 - 300) / 2
        // = 90, so it covers x 170..469 and y 90..389.
        int width = 640, height = 480, size = 300;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        // NV21 holds a full-size Y plane and a half-size interleaved chroma plane: 640 * 480 * 3 /
        // 2 = 460800 bytes. The fill with 128 leaves the chroma neutral.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int qx = x - (width - size) / 2, qy = y - (height - size) / 2;
                boolean dark = qx >= 0 && qy >= 0 && qx < size && qy < size && qr.get(qx, qy);
                // Only the Y plane (the first 307200 bytes) is drawn: 0 for a dark module, 255 for
                // everything else.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        ZXingView view = mActivity.findViewById(R.id.zxingview);
        // Counting earlier reads lets one test scan twice; each call then waits for exactly one
        // more scan sound.
        int read = Collections.frequency(mSounds, SCAN_SOUND);
        // At most 500 frames, each followed by 20 ms of looper time and 10 ms of real time, which
        // is about 10 s of app time before the assertion below fails.
        for (int i = 0; i < 500 && Collections.frequency(mSounds, SCAN_SOUND) == read; i++) {
            view.onPreviewFrame(frame, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Fails both when no code was read and when one frame set off more than one read.
        assertEquals(read + 1, Collections.frequency(mSounds, SCAN_SOUND));
    }

    /** Runs the main looper until the condition holds, at most 10 s of app time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // Checked once more after the loop, so a condition still false after 500 steps fails the
        // test.
        assertTrue(condition.getAsBoolean());
    }

    private static AlertDialog dialog() {
        // The latest dialog can be one that was already dismissed, which is why dialogShowing()
        // also asks isShowing().
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static boolean dialogShowing() {
        // Null until the screen has built its first alert dialog.
        return dialog() != null && dialog().isShowing();
    }

    private static String dialogTitle() {
        // The answer text sits in the custom licensedescrib view, not in the dialog's own title.
        return ((TextView) dialog().findViewById(R.id.licensedescrib)).getText().toString();
    }

    @Test
    public void limitAndFailedCodesShowDialogsWithRescanAndExit() throws Exception {
        start();
        // PAPER-0001 gets the limit answer: the button row and the warning both show, and the
        // limit sound plays.
        scan("PAPER-0001");
        waitFor(QRCodeScanActivityTest::dialogShowing);
        assertEquals(mActivity.getString(R.string.license_limit), dialogTitle());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.btnll).getVisibility());
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.warn).getVisibility());
        assertTrue(mSounds.contains("sys_startup_qrcode_limit.mp3"));

        // Rescan hides the dialog at once, before the looper runs.
        dialog().findViewById(R.id.rescan).performClick();
        assertFalse(dialog().isShowing());
        // Gives the screen time to resume scanning before the second code is shown.
        ScreenDump.idle(1000);
        scan("PAPER-0002");
        waitFor(QRCodeScanActivityTest::dialogShowing);
        // The resource stores a literal backslash-n, and the view shows a real line break, so the
        // expected text is converted before comparing.
        assertEquals(mActivity.getString(R.string.license_failed).replace("\\n", "\n"), dialogTitle());
        // Unlike the limit answer, the failed answer hides the warning line.
        assertEquals(View.GONE, dialog().findViewById(R.id.warn).getVisibility());
        assertTrue(mSounds.contains("sys_startup_qrcode_false.mp3"));

        dialog().findViewById(R.id.exit).performClick();
        // Exit finishes the whole screen, not just the dialog.
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void guideHidesAfter15sAndInvalidCodeBringsItBackWithASelfClosingDialog() throws Exception {
        start();
        PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        // start() already idled 1.5 s, so the guide still shows at 14.5 s and is gone by 15.5 s.
        ScreenDump.idle(13000);
        assertTrue(guide.isShowing());
        ScreenDump.idle(1000);
        assertFalse(guide.isShowing());

        scan("PAPER-0003");
        waitFor(QRCodeScanActivityTest::dialogShowing);
        assertEquals(mActivity.getString(R.string.license_invalid), dialogTitle());
        // The invalid answer has no buttons, because the dialog closes itself.
        assertEquals(View.GONE, dialog().findViewById(R.id.btnll).getVisibility());
        assertTrue(mSounds.contains("sys_startup_qrcode_invalid.mp3"));
        ScreenDump.idle(100);
        // 100 ms after the invalid answer, the guide popup shows again.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // 100 + 3700 = 3.8 s after the dialog was seen it still shows, and by 4.1 s it has closed.
        ScreenDump.idle(3700);
        assertTrue(dialog().isShowing());
        ScreenDump.idle(300);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void unknownPaperCodeShowsTheServersMessage() throws Exception {
        start();
        scan("PAPER-9999");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A code the server does not know comes back as a toast holding the server's text as it
        // is, and no licence dialog opens.
        assertEquals("无效的二维码", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogShowing());
    }

    @Test
    public void aTimedOutCallIsReportedToItsCallback() throws Exception {
        start();
        // A one-slot array lets the anonymous callback hand its result back to the test.
        AppError[] failure = new AppError[1];
        // An error Flowable stands for a call that timed out before any answer came back.
        mActivity.startNetwork(Flowable.<HttpResult<String>>error(new SocketTimeoutException()), new SimpleCallback<String>() {
            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onFailure(AppError error, String data) {
                failure[0] = error;
            }
        });
        waitFor(() -> failure[0] != null);
        // The timeout reaches onFailure as an AppError with code 1000001.
        assertEquals(1000001, failure[0].getCode());
    }

    @Test
    public void offlineScanAsksNothingAndScansOn() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network set before start, the screen starts offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        // Offline, the disconnection cue is the first sound the screen plays.
        assertEquals("sys_network_disconnection.mp3", mSounds.get(0));
        scan("PAPER-0001");
        ScreenDump.idle(2000);
        // The second scan of the same code succeeds too, so the screen kept scanning after the
        // first read.
        scan("PAPER-0001");
        ScreenDump.idle(2000);
        assertFalse(dialogShowing());
        // Neither read led to a request answer: no dialog and no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
