/*
 * Drives the advert video screen and the activation screen by intent under Robolectric, using
 * files from the stub server as the video and the QR image. Each test steps the main looper
 * through ScreenDump and takes the next started intent from the application shadow, so the asserts
 * check which activity a screen asks for and which extras it passes on.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;

import com.dravaren.stubserver.StubServer;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The advert screens of the activation path: the video plays to its end or is skipped, then the
 * mini-program QR screen (or QR activation) follows; the QR screen's prompt opens QR activation.
 */
@RunWith(RobolectricTestRunner.class)
public class AdScreensTest {

    @Test
    public void theVideoPlaysToItsEndThenTheMiniProgramQrScreenFollows() throws Exception {
        StubServer server = ScreenDump.startServer();
        // Any served URL works as the QR image; the test only checks that the same string is
        // handed from screen to screen.
        String qr = server.baseUrl() + "res/201/cover.png";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdVideoActivity.class)
                .putExtra("video_url", server.baseUrl() + "res/202/track1.mp3")
                .putExtra("mini_program_qrcode_url", qr);
        Activity video = ScreenDump.start(intent).get();
        long start = SystemClock.uptimeMillis();
        Intent next = null;
        // Up to 50 steps of 100 ms app time; the loop stops as soon as the video screen starts its
        // follow-up activity.
        for (int i = 0; i < 50 && next == null; i++) {
            ScreenDump.idle(100);
            next = ScreenDump.nextStarted();
        }
        // track1.mp3 lasts 575 ms
        long played = SystemClock.uptimeMillis() - start;
        // Uptime advances with each idle step, so this shows the follow-up came no earlier than
        // the track's length rather than at once.
        assertTrue("after " + played + " ms", played >= 575);
        assertEquals(AdActivateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(qr, next.getStringExtra("mini_program_qrcode_url"));
        assertTrue(video.isFinishing());

        Activity activate = ScreenDump.start(next).get();
        ScreenDump.idle(500);
        activate.findViewById(R.id.ll_goto_qrcode).performClick();
        Intent scan = ScreenDump.nextStarted();
        assertEquals(QRCodeScanActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(qr, scan.getStringExtra("mini_program_qrcode_url"));
        // The activation screen stays open under the scan screen, unlike the video screen, which
        // finished.
        assertFalse(activate.isFinishing());
    }

    @Test
    public void skippingAVideoWithNoQrImageOpensQrActivation() throws Exception {
        StubServer server = ScreenDump.startServer();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdVideoActivity.class)
                .putExtra("video_url", server.baseUrl() + "res/202/track1.mp3");
        Activity video = ScreenDump.start(intent).get();
        video.findViewById(R.id.ll_player_ctrl_skip).performClick();
        assertEquals(QRCodeScanActivity.class.getName(), ScreenDump.nextStarted().getComponent().getClassName());
        assertTrue(video.isFinishing());
        // A further second of app time brings no second start, so the skip is the only thing that
        // moved the screen on.
        ScreenDump.idle(1000);
        assertNull(ScreenDump.nextStarted());
    }
}
