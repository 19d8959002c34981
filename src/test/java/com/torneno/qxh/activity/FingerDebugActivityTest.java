/*
 * Starts the finger debug screen against the stub server and feeds camera preview frames into it
 * by hand, alternating a page image with the same page carrying a fingertip, until the screen's
 * text views show the expected points and hit zone. The second test skips the licence try by only
 * creating the activity, and calls onRecognize directly with per-book config and preview images
 * written for it. The SDK finger offset and the static SAVE_DEBUG flag outlive an activity, so
 * tearDown resets both after each test.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.graphics.drawable.Drawable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.preview.VTCameraCtrl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;


/**
 * The finger debug screen, behind the licence try: its camera feeds the reading pipeline, and a
 * fingertip on the page shows its points and the hot zone hit with the mode and threshold set on
 * the screen; the offset set there moves the point, and with "save" on each upload is written to
 * the debug files.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerDebugActivityTest {
    /** Page 2011 fills the frame; (520,100) lies in its zone 0. */
    private static final int[] ON_ZONE = {520, 100};

    private ActivityController<? extends Activity> mController;
    private FingerDebugActivity mActivity;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        // Both settings are held outside the activity. Left set, they would shift points and write
        // files in later tests.
        VTBaseSDKManager.getInstance().setupFingerPointOffset(0, 0);
        FingerDebugActivity.SAVE_DEBUG = false;
    }

    @Test
    public void aFingertipShowsItsPointsAndHotZoneAndWithOffsetAndSaveIsMovedAndSaved() throws Exception {
        ScreenDump.startServer();
        ScreenDump.grantPermissions();
        mController = ScreenDump.start(new Intent(RuntimeEnvironment.getApplication(), FingerDebugActivity.class));
        mActivity = (FingerDebugActivity) mController.get();
        ScreenDump.idle(1000); // the licence try: the stand-in refuses it
        // The init callback is invoked directly after the refused try.
        mActivity.onInitSuccess();
        // The preview SurfaceView is the container's first child. Robolectric creates no real
        // surface, so every registered holder callback gets surfaceCreated by hand before the
        // preview is checked.
        SurfaceView surface = (SurfaceView) ((ViewGroup) mActivity.findViewById(R.id.sv_preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertTrue(shadowOf(camera()).isPreviewing());

        ((EditText) mActivity.findViewById(R.id.et_mode)).setText("1");
        ((EditText) mActivity.findViewById(R.id.et_dis)).setText("0.05");
        // Applies mode 1 and threshold 0.05 from the edit texts before any fingertip frame is fed.
        mActivity.findViewById(R.id.btn_change).performClick();
        // Frames are fed until the hit-zone text names zone 0, the zone that ON_ZONE lies in.
        tapUntil(() -> "命中框:[0]".equals(text(R.id.tv_frameIds)));
        String p1 = text(R.id.tv_point1);
        assertTrue(p1, p1.startsWith("p1:{x="));
        assertTrue(text(R.id.tv_point2).startsWith("p2:{x="));

        ((EditText) mActivity.findViewById(R.id.et_x_offset)).setText("8");
        ((EditText) mActivity.findViewById(R.id.et_y_offset)).setText("-4");
        mActivity.findViewById(R.id.btn_change_offset).performClick();
        mActivity.findViewById(R.id.cb_save).performClick();
        // With an offset of 8/-4 applied and saving switched on, frames are fed until point 1
        // differs from the one read before.
        tapUntil(() -> !p1.equals(text(R.id.tv_point1)));
        float[] before = xy(p1);
        float[] after = xy(text(R.id.tv_point1));
        // For example, a point at x=100, y=50 must now read x=108, y=46, within 0.01.
        assertEquals(before[0] + 8, after[0], 0.01);
        assertEquals(before[1] - 4, after[1], 0.01);

        File debugDir = new File(path("LOC_DEBUG_PATH"));
        // The saved image's name carries the moved point's coordinates as Float prints them, so
        // the same string concatenation is used to match it.
        String shot = "_brs&fds_sx_" + after[0] + "_sy_" + after[1] + "_dx_";
        tapUntil(() -> debugDir.list() != null && Arrays.toString(debugDir.list()).contains(shot));
        // A .loc file is written as well as the image.
        assertTrue(Arrays.toString(debugDir.list()).contains("_brs&fds.loc"));
        // the frame bytes the screen is handed, and saves, are a JPEG of the frame's size
        ScreenDump.idle(300); // the save thread finishes the file
        File[] saved = debugDir.listFiles((dir, name) -> name.contains(shot));
        BufferedImage image = ImageIO.read(saved[0]);
        // The saved JPEG must have the camera's preview size, whatever that size is.
        Camera.Size size = camera().getParameters().getPreviewSize();
        assertEquals(size.width, image.getWidth());
        assertEquals(size.height, image.getHeight());
    }

    @Test
    public void anotherBookOnTheSamePageNumberRebuildsThePageImage() throws Exception {
        ScreenDump.startServer();
        // Only create runs, so no licence try is made.
        mController = Robolectric.buildActivity(FingerDebugActivity.class).create(); // no licence try
        mActivity = (FingerDebugActivity) mController.get();
        // For books 1 and 2, writes a config with no pages under filesDir/<book>, and an 8x8 PNG
        // named i<book> in the preview pictures folder.
        for (int book = 1; book <= 2; book++) {
            File dir = new File(mActivity.getFilesDir(), "" + book);
            dir.mkdirs();
            Files.write(new File(dir, "finger_config.json").toPath(), "{\"pages\":[]}".getBytes());
            File pic = new File(String.format(path("PREVIEW_PICS_PATH"), "i" + book));
            pic.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", pic);
        }
        ImageView page = mActivity.findViewById(R.id.fv_normal);
        mActivity.onRecognize(1, 3, "i1");
        Drawable first = page.getDrawable();
        // Book 2 is on the same page number 3, and the ImageView must get a new drawable rather
        // than keep book 1's.
        mActivity.onRecognize(2, 3, "i2");
        assertNotSame(first, page.getDrawable());
    }

    /** The screen's folders, fixed in the external storage of the test that loads its class. */
    private static String path(String name) throws Exception {
        // Reads a private static String of the screen by name through reflection.
        Field path = FingerDebugActivity.class.getDeclaredField(name);
        path.setAccessible(true);
        return (String) path.get(null);
    }

    private static float[] xy(String point) {
        // Keeps the text from the first '=' on and strips everything but digits, '.', ',' and '-'.
        // For example, "p1:{x=12.5, y=-3.0}" becomes "12.5,-3.0" and parses to {12.5, -3.0}.
        String[] parts = point.substring(point.indexOf('=')).replaceAll("[^0-9.,-]", "").split(",");
        return new float[]{Float.parseFloat(parts[0]), Float.parseFloat(parts[1])};
    }

    /** Shows the page, then the fingertip on it, a second each, until the condition holds. */
    private void tapUntil(BooleanSupplier condition) throws Exception {
        // frames[0] is the bare page; frames[1] is the page with a fingertip at ON_ZONE.
        byte[][] frames = {frame(null), frame(ON_ZONE)};
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            // i / 10 % 2 switches the frame every ten 100 ms steps: i 0 to 9 send the page, 10 to
            // 19 the fingertip, and so on. There are at most 300 steps, or 30 s of app time.
            shadowOf(camera()).invokePreviewCallback(frames[i / 10 % 2]);
            ScreenDump.idle(100);
        }
        // Fails the test if the condition never held within those 30 s.
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private Camera camera() throws Exception {
        // Reaches the camera through the screen's private camera controller and then that
        // controller's private mCamera field.
        Field ctrl = FingerDebugActivity.class.getDeclaredField("mCameraCtrl");
        ctrl.setAccessible(true);
        Field camera = VTCameraCtrl.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return (Camera) camera.get(ctrl.get(mActivity));
    }

    private byte[] frame(int[] tip) throws Exception {
        // Renders the catalogue page image into a frame for this camera, with a fingertip at tip,
        // or with none when tip is null.
        return ScreenDump.pageFrame("stubs/catalogue/201/page1.png", tip, camera());
    }
}
