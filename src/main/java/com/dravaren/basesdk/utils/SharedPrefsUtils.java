/*
 * Reads and writes small values as key-value pairs through SharedPreferences: last log upload
 * time, license, app code and device ID. Each method opens the preferences itself, so the class
 * holds no state, and writes use apply. The device ID has extra rules: one fixed value counts as
 * missing, and setDeviceID never overwrites a valid stored ID.
 */
package com.dravaren.basesdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

/**
 * All values live in the preferences file "dravaren".
 */
public class SharedPrefsUtils {


    private final static String FILE_NAME = "dravaren";
    private final static String KEY_UPLOAD_LOG = "uploadlog";
    private final static String KEY_LICENSE = "license";
    private final static String KEY_APPCODE = "appCode";
    private final static String KEY_DEVICE_ID = "deviceId";
    /**
     * A stored ID equal to this value is treated as absent by getDeviceID and as replaceable by
     * setDeviceID.
     */
    private static final String INVALID_DEVICE_ID = "020000000000";

    public static void setUploadLogTime(Context context, long time) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        preferences.edit().putLong(KEY_UPLOAD_LOG, time).apply();
    }

    public static long getUploadLogTime(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Returns a fixed default rather than 0 when no time was stored.
        return preferences.getLong(KEY_UPLOAD_LOG, 1575606784L);
    }

    public static void setLicense(Context context, String license) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_LICENSE, license).apply();
    }

    public static String getLicense(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // Null when no license was stored.
        return preferences.getString(KEY_LICENSE, null);
    }

    public static void setAppCode(Context context, String appCode) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        preferences.edit().putString(KEY_APPCODE, appCode).apply();
    }

    public static String getAppCode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return preferences.getString(KEY_APPCODE, null);
    }

    /**
     * 设置设备ID，已有有效ID则不更新
     *
     * @param context  context
     * @param deviceId 设备ID
     */
    public static void setDeviceID(Context context, String deviceId) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String uniqueDeviceId = preferences.getString(KEY_DEVICE_ID, null);
        // Writes only when the key is missing or holds the invalid value; to change a valid ID,
        // call removeDeviceID first.
        if (uniqueDeviceId == null || isDeviceIdInvalid(uniqueDeviceId)) {
            preferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
    }

    @Nullable
    public static String getDeviceID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        String deviceId = preferences.getString(KEY_DEVICE_ID, null);
        // Null for both a missing key and the invalid value, so callers see a single not-set case.
        if (isDeviceIdInvalid(deviceId)) {
            return null;
        }
        return deviceId;
    }

    private static boolean isDeviceIdInvalid(String deviceId) {
        return INVALID_DEVICE_ID.equals(deviceId);
    }

    public static void removeDeviceID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following setDeviceID already sees the key as missing.
        preferences.edit().remove(KEY_DEVICE_ID).apply();
    }

}
