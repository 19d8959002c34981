package com.torneno.qxh.utils;

import android.view.View;

/**
 * Filters repeated taps on the same view.
 */
public class AntiShakeUtils {

    private static final long INTERNAL_TIME = 1000;

    private static long sLastClickTime = 0;
    private static int sLastViewId = View.NO_ID;

    /**
     * @return true when the same view was tapped less than a second ago; the tap is then dropped
     */
    public static boolean isInvalidClick(View view) {
        long now = System.currentTimeMillis();
        boolean invalid = view.getId() == sLastViewId && now - sLastClickTime < INTERNAL_TIME;
        if (!invalid) {
            sLastClickTime = now;
            sLastViewId = view.getId();
        }
        return invalid;
    }
}
