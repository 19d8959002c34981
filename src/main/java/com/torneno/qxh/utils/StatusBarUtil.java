package com.torneno.qxh.utils;

import android.app.Activity;

import com.gyf.immersionbar.ImmersionBar;

public class StatusBarUtil {

    /**
     * Lets the content run under a transparent status bar.
     *
     * @param fontIconDark true for dark status bar text and icons
     */
    public static void setImmersiveStatusBar(Activity activity, boolean fontIconDark) {
        ImmersionBar.with(activity)
                .transparentStatusBar()
                .statusBarDarkFont(fontIconDark)
                .init();
    }
}
