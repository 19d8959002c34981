package com.dravaren.basesdk.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Wi-Fi MAC address helper.
 */
public class WifiMacUtils {
    private static final String NO_MAC = "020000000000";

    /**
     * The Wi-Fi MAC as 12 lowercase hex digits without separators; "020000000000" (what Android 6+
     * reports to apps) when it can't be read.
     */
    public static String getMacAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String mac = info == null ? null : info.getMacAddress();
        return mac == null ? NO_MAC : mac.replace(":", "").toLowerCase();
    }
}
