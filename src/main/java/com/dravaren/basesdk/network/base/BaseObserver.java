package com.dravaren.basesdk.network.base;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.service.base.BaseEntityT;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Maps an SDK cloud answer: code 0 goes to onSuccess with the round-trip time, any other code to
 * onFailure(code, msg); a transport failure goes to onFailure with an HttpErrCode code.
 */
public abstract class BaseObserver<T> implements Observer<BaseEntityT<T>> {
    private static final String TAG = "BaseObserver";
    public static final int CODE_SUCCESS = 0;
    private long mStartTime;

    protected abstract void onSuccess(BaseEntityT<T> entity, long rttMs);

    protected abstract void onFailure(int code, String msg);

    @Override
    public void onSubscribe(Disposable d) {
        mStartTime = System.currentTimeMillis();
    }

    @Override
    public void onNext(BaseEntityT<T> entity) {
        long rtt = System.currentTimeMillis() - mStartTime;
        VTBaseSDKManager.getInstance().notifyHttpRtt(rtt);
        if (entity.getCode() == CODE_SUCCESS) {
            onSuccess(entity, rtt);
        } else {
            onFailure(entity.getCode(), entity.getMsg());
        }
    }

    @Override
    public void onError(Throwable e) {
        int code = HttpErrCode.fromThrowable(e);
        LogUtils.w(TAG, "code=" + code + ", " + e);
        onFailure(code, String.valueOf(e.getMessage()));
    }

    @Override
    public void onComplete() {
    }
}
