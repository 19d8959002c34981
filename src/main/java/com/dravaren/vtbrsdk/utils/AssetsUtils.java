package com.dravaren.vtbrsdk.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class AssetsUtils {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * False before init, and for a name the app's assets do not hold.
     */
    public static boolean isFileExist(String asset) {
        if (sContext == null || asset == null) {
            return false;
        }
        try (InputStream ignored = sContext.getAssets().open(asset)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
