/*
 * Gets endDate and extendCir, or a failure code and message.
 */
package com.dravaren.basesdk.service.paycloud.callback;

public interface ExpiredCallback {
    void onExpiredCallback(String endDate, int extendCir);

    void onFailure(int code, String msg);
}
