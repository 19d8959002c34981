package com.torneno.qxh.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A second tap on the same view within a second is dropped; a tap on another view, or one after
 * the second, goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiShakeUtilsTest {

    private static View view() {
        View v = new View(RuntimeEnvironment.getApplication());
        v.setId(View.generateViewId());
        return v;
    }

    @Test
    public void repeatOnTheSameViewWithinASecondIsInvalid() throws Exception {
        View pay = view();
        View other = view();
        assertFalse(AntiShakeUtils.isInvalidClick(pay));
        assertTrue(AntiShakeUtils.isInvalidClick(pay));
        assertFalse(AntiShakeUtils.isInvalidClick(other));
        assertFalse(AntiShakeUtils.isInvalidClick(pay));
        Thread.sleep(1000);
        assertFalse(AntiShakeUtils.isInvalidClick(pay));
    }
}
