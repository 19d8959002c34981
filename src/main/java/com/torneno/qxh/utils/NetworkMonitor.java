/*
 * Combines a one-off poll of the active network, through the older NetworkInfo API, with a
 * ConnectivityManager.NetworkCallback for networks that have the internet capability.
 * registerNetMonitor seeds mAvailable from the poll. After that the system callback drives changes
 * through notifyState, which compares each new state against mAvailable so that only real
 * transitions reach the client. mCallback and mAvailable are guarded by the monitor's own lock,
 * because the connectivity thread writes them while the caller registers and unregisters. The
 * client callback itself always runs outside the lock.
 */
package com.torneno.qxh.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.telephony.TelephonyManager;

/**
 * Watches the connectivity of the device and reports changes to one INetworkStateCallback.
 * Registering while online reports onAvailable at once; after that only changes are reported,
 * onAvailable when the device comes online and onDisconnect when the last network is lost.
 * Callbacks after registration come on the system's connectivity thread.
 */
public class NetworkMonitor {

    private static final String TAG = NetworkMonitor.class.getSimpleName();

    /**
     * These are the return values of getCurrentNetType. 4 also covers every mobile subtype not
     * listed below.
     */
    private static final int NET_TYPE_NONE = 0;
    private static final int NET_TYPE_WIFI = 1;
    private static final int NET_TYPE_2G = 2;
    private static final int NET_TYPE_3G = 3;
    private static final int NET_TYPE_4G = 4;

    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private INetworkStateCallback mCallback;
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    /**
     * The state last reported, so the system's callbacks for several networks report each change
     * once.
     */
    private boolean mAvailable;

    public interface INetworkStateCallback {
        void onAvailable();

        void onDisconnect();
    }

    public NetworkMonitor(Context context) {
        // The application context is kept, so holding the monitor does not keep an activity alive.
        mContext = context.getApplicationContext();
        // This can be null, and every use checks for that.
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return isConnected(cm);
    }

    private static boolean isConnected(ConnectivityManager cm) {
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network.
        return info != null && info.isConnected();
    }

    public boolean checkNetworkAvailable() {
        return isConnected(mConnectivityManager);
    }

    /**
     * @return 0 no network, 1 Wi-Fi, 2/3/4 a 2G/3G/4G (or newer) mobile network
     */
    public int getCurrentNetType() {
        if (mConnectivityManager == null) {
            return NET_TYPE_NONE;
        }
        NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NET_TYPE_NONE;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NET_TYPE_WIFI;
        }
        // A connected network that is neither Wi-Fi nor mobile, such as Ethernet, is reported as
        // 0, the same as no network.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NET_TYPE_NONE;
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return NET_TYPE_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return NET_TYPE_3G;
            // Any subtype not listed falls here and counts as 4, including LTE, NR and
            // NETWORK_TYPE_UNKNOWN.
            default:
                return NET_TYPE_4G;
        }
    }

    /**
     * Replaces any earlier registration. When the device is online now, callback.onAvailable runs
     * before this returns.
     */
    public void registerNetMonitor(INetworkStateCallback callback) {
        // Unregistering first means the old client gets no events after this call and the old
        // system callback is released.
        unregisterNetMonitor();
        // The device is polled before the system callback exists, so mAvailable already holds the
        // starting state by the time the first system event is compared with it.
        boolean available = checkNetworkAvailable();
        synchronized (this) {
            mCallback = callback;
            mAvailable = available;
        }
        if (mConnectivityManager != null) {
            mNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Any newly usable network means online. If the device is already marked
                    // online, notifyState drops the event, for example when Wi-Fi joins while
                    // mobile data is up.
                    notifyState(true);
                }

                @Override
                public void onLost(Network network) {
                    // Losing one network does not mean being offline, so the device is polled
                    // again. Losing Wi-Fi while mobile data stays up reports nothing; losing the
                    // last network reports onDisconnect.
                    notifyState(checkNetworkAvailable());
                }
            };
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            try {
                // If this throws, the monitor still reports the starting state below but never
                // reports a change.
                mConnectivityManager.registerNetworkCallback(request, mNetworkCallback);
            } catch (RuntimeException e) {
                LogUtils.e(TAG, "registerNetworkCallback: " + e.getMessage());
                mNetworkCallback = null;
            }
        }
        // This runs on the registering thread, outside the lock. The system's own first
        // onAvailable then finds mAvailable already true and is dropped, so the client hears about
        // being online once.
        if (available) {
            callback.onAvailable();
        }
    }

    public void unregisterNetMonitor() {
        if (mNetworkCallback != null && mConnectivityManager != null) {
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (RuntimeException e) {
                LogUtils.e(TAG, "unregisterNetworkCallback: " + e.getMessage());
            }
        }
        // The field is cleared even if unregistering threw, so a later call never tries to
        // unregister the same callback again.
        mNetworkCallback = null;
        synchronized (this) {
            // With mCallback null, notifyState drops any event still in flight on the connectivity
            // thread.
            mCallback = null;
        }
    }

    private void notifyState(boolean available) {
        INetworkStateCallback callback;
        synchronized (this) {
            callback = mCallback;
            // An event with the same state is dropped and leaves mAvailable unchanged. The first
            // event after registering is compared with the polled state.
            if (callback == null || available == mAvailable) {
                return;
            }
            mAvailable = available;
        }
        LogUtils.d(TAG, "network available: " + available);
        // The client is called after the lock is released, so a client that registers or
        // unregisters from inside its callback does not do so while this monitor is held.
        if (available) {
            callback.onAvailable();
        } else {
            callback.onDisconnect();
        }
    }
}
