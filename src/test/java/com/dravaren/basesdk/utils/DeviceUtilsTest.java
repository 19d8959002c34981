/*
 * Checks which device id DeviceUtils returns for each UdidType, given a shadowed Wi-Fi MAC,
 * ANDROID_ID and build serial, and that a stored id overrides them all.
 */
package com.dravaren.basesdk.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.dravaren.basesdk.common.UdidType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The MAC, ANDROID_ID and serial are set through Robolectric shadows, so each id source
        // has a known value.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("AA:BB:CC:00:11:22");
        shadowOf((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        ShadowBuild.setSerial("SN42");
    }

    @Test
    public void idFollowsTheUdidTypeUntilOneIsStored() {
        DeviceUtils.init(UdidType.DRAVAREN_ID);
        // DRAVAREN_ID joins the MAC, lowercased and without colons, to ANDROID_ID with an
        // underscore.
        assertEquals("aabbcc001122_a1b2", DeviceUtils.getDeviceId(mContext));
        // Each init changes the result at once, with no stored id yet to override it.
        DeviceUtils.init(UdidType.MAC_ADDRESS);
        assertEquals("aabbcc001122", DeviceUtils.getDeviceId(mContext));
        DeviceUtils.init(UdidType.SERIAL_NUMBER);
        assertEquals("SN42", DeviceUtils.getDeviceId(mContext));

        // Once an id is stored through SharedPrefsUtils, it is returned whatever the UdidType.
        SharedPrefsUtils.setDeviceID(mContext, "stored");
        assertEquals("stored", DeviceUtils.getDeviceId(mContext));
    }
}
