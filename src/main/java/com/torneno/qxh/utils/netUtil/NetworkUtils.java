/*
 * Forwards network checks to NetworkMonitor.isNetworkConnected unchanged.
 */
package com.torneno.qxh.utils.netUtil;

import android.content.Context;

import com.torneno.qxh.utils.NetworkMonitor;

public class NetworkUtils {

    public static boolean isNetworkAvailable(Context context) {
        return NetworkMonitor.isNetworkConnected(context);
    }
}
