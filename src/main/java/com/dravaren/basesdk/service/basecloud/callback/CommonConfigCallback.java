package com.dravaren.basesdk.service.basecloud.callback;

import com.dravaren.basesdk.service.basecloud.entity.CommonConfigEntity;

public interface CommonConfigCallback {
    void onGetCommonConfigSuccess(CommonConfigEntity entity);

    void onGetCommonConfigFail(int code, String msg);
}
