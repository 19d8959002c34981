/*
 * Result of one frame upload: the answer with rttMs as BaseObserver measured it, or the failure.
 */
package com.dravaren.basesdk.service.basecloud.callback;

import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;

public interface RecognizeCallback {
    void onRecognizeSuccess(RecognizeEntity entity, long rttMs);

    void onRecognizeFail(int code, String msg);
}
