package com.torneno.qxh.view.ratio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

/** The upload frame view: it follows its surface, and a frame with no surface to draw on is dropped. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioFrameViewTest {

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void aStyledViewFollowsItsSurface() {
        AspectRatioFrameView view = new AspectRatioFrameView(RuntimeEnvironment.getApplication(), null, 0);
        assertTrue(shadowOf(view).getFakeSurfaceHolder().getCallbacks().contains(view));
    }

    @Test
    public void aFrameWithNoCanvasIsDropped() {
        AspectRatioFrameView view = new AspectRatioFrameView(RuntimeEnvironment.getApplication(), null);
        view.surfaceCreated(view.getHolder());
        // The host's holder has no surface, so lockCanvas gives null as after a destroy.
        view.drawFrame(jpeg());
    }

    @Test
    public void aPointIsMarkedOnAFrameThatIsNeitherRotatedNorFlipped() {
        AspectRatioFrameView view = new AspectRatioFrameView(RuntimeEnvironment.getApplication(), null);
        view.surfaceCreated(view.getHolder());
        view.drawFrame(jpeg(), 1, 1);
    }
}
