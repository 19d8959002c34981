/*
 * Receives the renewal goods entity on success, or a failure code and message.
 */
package com.dravaren.basesdk.service.paycloud.callback;

import com.dravaren.basesdk.service.paycloud.entity.GoodsInfoEntity;

public interface GoodsInfoCallback {
    void onGetGoodsInfoSuccess(GoodsInfoEntity entity);

    void onGetGoodsInfoFail(int code, String msg);
}
