package com.torneno.qxh.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, in the preferences file "qxh"; the SDK keeps its values apart in
 * basesdk's SharedPrefsUtils.
 */
public class SharedPrefsUtil {

    private final static String FILE_NAME = "qxh";
    private final static String KEY_APP_AUTH_FLAG = "appAuthFlag";
    private final static String KEY_LICENSE = "license";
    private final static String KEY_ACTIVATION_CODE = "activationCode";
    private final static String KEY_TIME_MILLIS = "timeMillis";
    private final static String KEY_LOGIN_STATE = "loginState";
    private final static String KEY_ADVERT_SHOW_TICK = "advertShowTick";
    private final static String KEY_BOOK_REPORT_STATE = "bookReportState";
    private final static String KEY_OPEN_EYE_MODE = "openEyeMode";
    private final static String KEY_OPEN_VIEW = "openView";

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static void setAppAuthFlag(Context context, boolean flag) {
        getPrefs(context).edit().putBoolean(KEY_APP_AUTH_FLAG, flag).apply();
    }

    public static boolean getAppAuthFlag(Context context) {
        return getPrefs(context).getBoolean(KEY_APP_AUTH_FLAG, false);
    }

    public static void setLicense(Context context, String license) {
        getPrefs(context).edit().putString(KEY_LICENSE, license).apply();
    }

    public static String getLicense(Context context) {
        return getPrefs(context).getString(KEY_LICENSE, null);
    }

    public static void setActivationCode(Context context, String code) {
        getPrefs(context).edit().putString(KEY_ACTIVATION_CODE, code).apply();
    }

    /**
     * Defaults to "" rather than null, because callers pass it to Observable.just.
     */
    public static String getActivationCode(Context context) {
        return getPrefs(context).getString(KEY_ACTIVATION_CODE, "");
    }

    public static void setTimeMillis(Context context, long timeMillis) {
        getPrefs(context).edit().putLong(KEY_TIME_MILLIS, timeMillis).apply();
    }

    public static long getTimeMillis(Context context) {
        return getPrefs(context).getLong(KEY_TIME_MILLIS, 0);
    }

    public static void setLoginState(Context context, boolean state) {
        getPrefs(context).edit().putBoolean(KEY_LOGIN_STATE, state).apply();
    }

    /**
     * True until the first start has shown the guide and cleared it.
     */
    public static boolean getLoginState(Context context) {
        return getPrefs(context).getBoolean(KEY_LOGIN_STATE, true);
    }

    public static void setAdvertShowTick(Context context, long tick) {
        getPrefs(context).edit().putLong(KEY_ADVERT_SHOW_TICK, tick).apply();
    }

    public static long getAdvertShowTick(Context context) {
        return getPrefs(context).getLong(KEY_ADVERT_SHOW_TICK, 0);
    }

    public static void setBookReportState(Context context, boolean state) {
        getPrefs(context).edit().putBoolean(KEY_BOOK_REPORT_STATE, state).apply();
    }

    /**
     * True until the reading report has been opened once, so its "new" badge shows until then.
     */
    public static boolean getBookReportState(Context context) {
        return getPrefs(context).getBoolean(KEY_BOOK_REPORT_STATE, true);
    }

    public static void setOpenEyeMode(Context context, boolean open) {
        getPrefs(context).edit().putBoolean(KEY_OPEN_EYE_MODE, open).apply();
    }

    public static boolean getOpenEyeMode(Context context) {
        return getPrefs(context).getBoolean(KEY_OPEN_EYE_MODE, false);
    }

    /**
     * The start page of the main screen: 0 the camera preview, 1 the home page (the default).
     */
    public static int getOpenView(Context context) {
        return getPrefs(context).getInt(KEY_OPEN_VIEW, 1);
    }
}
