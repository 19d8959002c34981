/*
 * Reads the running app's version name from the package manager, returning an empty string in
 * place of null or a missing package.
 */
package com.torneno.qxh.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    private static final String TAG = PackageUtils.class.getSimpleName();

    /**
     * @return the app's version name, or "" when the package cannot be read
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks for no extra package details, since only versionName is read.
            String versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName == null ? "" : versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(TAG, "getVersionName: " + e.getMessage());
            return "";
        }
    }
}
