package com.dravaren.vtbrsdk;

import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.utils.DeviceUtils;

/**
 * SDK settings the app makes before initializing.
 */
public class VTBRConfigure {

    private static boolean sFingerDdEnable = true;

    /**
     * How the device id is made; must be set before the SDK is initialized.
     */
    public static void setUdidType(UdidType udidType) {
        DeviceUtils.init(udidType);
    }

    public static boolean isFingerDdEnable() {
        return sFingerDdEnable;
    }
}
