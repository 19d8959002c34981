/*
 * Drives the feedback screen through its buttons and its camera callback. A tap on the photo
 * button arms the preview callback; a frame fed by hand is then uploaded to the stub server, and
 * the success tip appears. Other tests check that camera size extras set the JPEG size, that the
 * preview runs again after pause and resume, that the network callback is unregistered on destroy,
 * and that cancel finishes the screen after a delay. The camera is reached through CameraUtils'
 * private static sCamera field.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.dravaren.stubserver.StubServer;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.utils.CameraUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

/**
 * Feedback: the photo button takes the next preview frame, which goes up as a JPEG through
 * userFeedback and ends in the success tip; cancel closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    private StubServer mServer;
    private ActivityController<? extends Activity> mController;
    private FeedBackActivity mFeedBack;

    @Before
    public void setUp() throws Exception {
        mServer = ScreenDump.startServer();
        ScreenDump.grantPermissions();
        mController = ScreenDump.start(new Intent(RuntimeEnvironment.getApplication(), FeedBackActivity.class));
        mFeedBack = (FeedBackActivity) mController.get();
    }

    @Test
    public void photoUploadsThePreviewFrameAndShowsTheSuccessTip() throws Exception {
        TextView tip = mFeedBack.findViewById(R.id.tv_success_tip);
        // The tip stays hidden until an upload has succeeded.
        assertEquals(View.GONE, tip.getVisibility());
        mFeedBack.findViewById(R.id.tv_photo_feedback).performClick();
        // the camera hands its next NV21 preview frame (640x480) to the callback set by the tap
        mFeedBack.onPreviewFrame(new byte[640 * 480 * 3 / 2], camera());
        assertTrue(ScreenDump.idleUntil(() -> tip.getVisibility() == View.VISIBLE));
        assertEquals(mFeedBack.getString(R.string.feedback_success_tip), tip.getText().toString());
        // the server received the frame as a JPEG of its size
        byte[] photo = mServer.lastFeedbackImage();
        // The first two bytes must be 0xFF 0xD8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, (photo[0] & 0xff) << 8 | (photo[1] & 0xff));
        // Decoding the upload proves it is a whole image and gives its size to compare with the
        // frame's.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo));
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
    }

    @Test
    public void aCameraSizeFromTheIntentSizesTheUploadedJpeg() throws Exception {
        // Camera id 0 and a 320x240 size go in the intent. The frame fed below matches that size:
        // 320 * 240 * 3 / 2 = 115200 bytes.
        FeedBackActivity feedBack = (FeedBackActivity) ScreenDump.start(new Intent(mFeedBack, FeedBackActivity.class)
                .putExtra(FeedBackActivity.INTENT_KEY_CAMERA_ID, 0)
                .putExtra(FeedBackActivity.INTENT_KEY_CAMERA_WIDTH, 320)
                .putExtra(FeedBackActivity.INTENT_KEY_CAMERA_HEIGHT, 240)).get();
        feedBack.findViewById(R.id.tv_photo_feedback).performClick();
        feedBack.onPreviewFrame(new byte[320 * 240 * 3 / 2], camera());
        TextView tip = feedBack.findViewById(R.id.tv_success_tip);
        assertTrue(ScreenDump.idleUntil(() -> tip.getVisibility() == View.VISIBLE));
        // Only the width is checked here; 320 differs from the 640 seen without the extras.
        assertEquals(320, ImageIO.read(new ByteArrayInputStream(mServer.lastFeedbackImage())).getWidth());
    }

    @Test
    public void theCameraPreviewRunsAgainAfterAPauseAndResume() throws Exception {
        // The preview must be running again on the same static camera after pause and resume.
        mController.pause().resume();
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void closingTheScreenUnregistersItsNetworkCallback() {
        ConnectivityManager cm = mFeedBack.getSystemService(ConnectivityManager.class);
        // A callback is registered while the screen is up, and destroying the screen must leave
        // none.
        assertFalse(shadowOf(cm).getNetworkCallbacks().isEmpty());
        mController.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }

    private static Camera camera() throws Exception {
        // The field is private and static, so it is made accessible and read with a null receiver.
        Field camera = CameraUtils.class.getDeclaredField("sCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(null);
    }

    @Test
    public void cancelClosesTheScreenAfterItsDelay() throws Exception {
        // Right after the cancel tap the screen is still open. It is finishing only once 300 ms of
        // looper time have passed.
        mFeedBack.findViewById(R.id.tv_cancel_feedback).performClick();
        assertFalse(mFeedBack.isFinishing());
        ScreenDump.idle(300);
        assertTrue(mFeedBack.isFinishing());
    }
}
