/*
 * Log upload result: envelope plus round-trip time, or code and message.
 */
package com.dravaren.basesdk.service.log.callback;

import com.dravaren.basesdk.service.base.BaseEntityT;

public interface UploadLogCallback {
    void onSuccess(BaseEntityT<Object> entity, long rtt);

    void onFailure(int code, String msg);
}
