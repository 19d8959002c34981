/*
 * Receives an order's state entity on success, or a failure code and message.
 */
package com.dravaren.basesdk.service.paycloud.callback;

import com.dravaren.basesdk.service.paycloud.entity.PayOrderStatusEntity;

public interface OrderStateCallback {
    void onGetOrderStateSuccess(PayOrderStatusEntity entity);

    void onGetOrderStateFail(int code, String msg);
}
