package com.dravaren.basesdk.common;

/**
 * How DeviceUtils makes the device id: DRAVAREN_ID is the Wi-Fi MAC joined with the Android ID.
 */
public enum UdidType {
    DRAVAREN_ID,
    MAC_ADDRESS,
    SERIAL_NUMBER
}
