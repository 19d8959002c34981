/*
 * Receives an order with its pay data, or a failure code and message.
 */
package com.dravaren.basesdk.service.paycloud.callback;

import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;

public interface PreOrderCallback {
    void onPreOrderSuccess(PreOrderInfoEntity entity);

    void onPreOrderFailure(int code, String msg);
}
