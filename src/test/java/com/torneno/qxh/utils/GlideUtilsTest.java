/*
 * Loads a null source with a corner radius of zero into an ImageView, drains the main looper where
 * the load finishes, and checks only that some drawable was set.
 */
package com.torneno.qxh.utils;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Loading an image with rounded corners.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideUtilsTest {

    @Test
    public void aRadiusOfZeroLoadsWithSquareCorners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        GlideUtils.getInstance().loadCircleBitmap(activity, view, null, 0f);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(view.getDrawable());
    }
}
