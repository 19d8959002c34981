/*
 * Supplies device identity strings from static state: a device ID, a brand label and the app's
 * version name. getDeviceId prefers an ID stored through SharedPrefsUtils, after first syncing
 * that store with any ID set by customizeDeviceID. Otherwise it builds an ID from hardware
 * according to the UdidType given to init. The overrides live in static fields, so
 * customizeDeviceID and setCustomDeviceBrand must run before the values are read.
 */
package com.dravaren.basesdk.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.common.utils.LogUtils;

import java.util.UUID;

public class DeviceUtils {

    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String uniqueID = null;
    private static String customDeviceId = null;
    private static String customDeviceBrand = null;
    private static UdidType udidType;
    private static boolean isSupportFingerDd;
    private static final String TAG = "DeviceUtils";

    public static void init(UdidType udidType) {
        DeviceUtils.udidType = udidType;
    }

    @Nullable
    public static String getDeviceId(Context context) {
        // Logs the stored ID as it was before any custom override is applied.
        LogUtils.d(TAG, "deviceID=" + SharedPrefsUtils.getDeviceID(context));
        if (customDeviceId != null) {
            String oldDeviceId = SharedPrefsUtils.getDeviceID(context);
            // setDeviceID never replaces a valid stored ID, so a differing one is removed first to
            // let the custom ID be written.
            if (!customDeviceId.equals(oldDeviceId)) {
                SharedPrefsUtils.removeDeviceID(context);
            }
            SharedPrefsUtils.setDeviceID(context, customDeviceId);
        }
        // A stored ID wins; the hardware-derived fallback below is returned without being saved,
        // so it is recomputed on each call while nothing valid is stored.
        if (SharedPrefsUtils.getDeviceID(context) != null) {
            return SharedPrefsUtils.getDeviceID(context);
        }
        return getDeviceIdByType(context, udidType);
    }

    public static String getDeviceBrand() {
        if (customDeviceBrand != null) return customDeviceBrand;
        // Labels are lower case with spaces removed and joined by "_": brand "Acme Co" with model
        // "X 1" gives "acmeco_x1".
        String deviceBrand = "";
        // Models containing rk312x, after spaces are removed and the name is lower-cased, use
        // Build.ID in place of Build.BRAND in the label.
        if (getDeviceModel().replaceAll(" ", "").toLowerCase().contains("rk312x")) {
            // isSupportFingerDd swaps the derived label for a fixed name on both branches.
            if (isSupportFingerDd) deviceBrand = "DEMO_I6s";
            else
                deviceBrand = Build.ID.replaceAll(" ", "").toLowerCase() + "_" + Build.MODEL.replaceAll(" ", "").toLowerCase();
        } else {
            if (isSupportFingerDd) deviceBrand = "USB_A3";
            else
                deviceBrand = Build.BRAND.replaceAll(" ", "").toLowerCase() + "_" + Build.MODEL.replaceAll(" ", "").toLowerCase();
        }
        return deviceBrand;
    }

    public static void customizeDeviceID(String deviceID) {
        customDeviceId = deviceID;
    }

    public static void setCustomDeviceBrand(String deviceBrand) {
        customDeviceBrand = deviceBrand;
    }

    private static String getDeviceIdByType(Context context, UdidType udidType) {
        String deviceId;
        // init must run before this, since a null udidType throws here. The default case joins the
        // Wi-Fi MAC and the Android ID with "_".
        switch (udidType) {
            case MAC_ADDRESS:
                deviceId = WifiMacUtils.getMacAddress(context);
                break;
            case SERIAL_NUMBER:
                deviceId = getDeviceSN();
                break;
            default:
                deviceId = WifiMacUtils.getMacAddress(context) + "_" + getAndroidID(context);
                break;
        }
        return deviceId;
    }

    private static String getDeviceModel() {
        return Build.MODEL.replaceAll(" ", "").toLowerCase();
    }

    private static String getAndroidID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @SuppressLint("MissingPermission")
    private static String getDeviceSN() {
        // Stays "unknown" when reading the serial throws, for example a SecurityException from
        // Build.getSerial on Android O and later without the phone-state permission.
        String serialNumber = "unknown";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                serialNumber = Build.getSerial();
            } else {
                serialNumber = Build.SERIAL;
            }
        } catch (Exception ignored) {
        }
        return serialNumber;
    }


    /**
     * Synchronized so that concurrent first calls cannot generate two different UUIDs; the value
     * is cached statically and persisted in its own preferences file, so it stays the same across
     * calls and restarts until app data is cleared.
     */
    private static synchronized String getVTDeviceID1(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefUniqueId = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefUniqueId.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefUniqueId.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.apply();
            }
        }
        return uniqueID;
    }

    /**
     * 通过设备硬件信息和序列号生成设备ID
     */
    private static String getVTDeviceID() {

        String serial, m_szDevIDShort;

        // Builds "35" followed by seven digits, each a Build field's length modulo 10; a
        // 12-character BOARD contributes 2.
        m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10)
                + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10)
                + (Build.PRODUCT.length() % 10);

        try {
            // 通过反射读取 Build.SERIAL
            serial = Build.class.getField("SERIAL").get(null).toString();
            // The two int hash codes, widened to long, become the high and low halves of the UUID,
            // so equal inputs always give the same ID.
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            // When reading SERIAL fails, the literal "serial" is hashed instead, so the ID then
            // depends only on the Build field lengths.
            serial = "serial";
            return new UUID(m_szDevIDShort.hashCode(), serial.hashCode()).toString();
        }
    }

    public static String getAPPLocalVersion(Context ctx) {
        PackageManager packageManager = ctx.getPackageManager();
        try {
            // Returns this app's versionName, or null when the lookup fails.
            PackageInfo packageInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
        }
        return null;
    }
}
