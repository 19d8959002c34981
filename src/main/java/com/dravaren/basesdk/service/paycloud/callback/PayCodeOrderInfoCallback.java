/*
 * Receives the WeChat scan-code order entity on success, or a failure code and message.
 */
package com.dravaren.basesdk.service.paycloud.callback;

import com.dravaren.basesdk.service.paycloud.entity.PayCodeOrderInfoEntity;

public interface PayCodeOrderInfoCallback {
    void onPayCodeOrderInfoSuccess(PayCodeOrderInfoEntity entity);

    void onPayCodeOrderInfoFail(int code, String msg);
}
