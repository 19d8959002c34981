/*
 * Result of getDeviceConfig, called after DeviceConfig is updated, or failure code and message.
 */
package com.dravaren.basesdk.service.basecloud.callback;

import com.dravaren.basesdk.network.entity.DeviceConfigEntity;

public interface DeviceConfigCallback {
    void onGetDeviceConfigSuccess(DeviceConfigEntity entity);

    void onGetDeviceConfigFail(int code, String msg);
}
