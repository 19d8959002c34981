package com.torneno.qxh.net;

import android.database.SQLException;
import android.util.Log;

import com.torneno.qxh.VTApp;
import com.torneno.qxh.utils.netUtil.NetworkUtils;

import io.reactivex.subscribers.ResourceSubscriber;

/**
 * Base subscriber that unwraps HttpResult and sends it to the success or failure callback by
 * return code.
 */
public abstract class CommnSubscriber<T> extends ResourceSubscriber<HttpResult<T>> {

    /**
     * {@inheritDoc}
     * 订阅开始时调用
     * 检测网络，如果网络中断，执行onNetworkUnAvailable
     */
    @Override
    protected void onStart() {
        super.onStart();
        VTApp context = VTApp.getInstance();

        // A null app instance skips the network check, and the request goes ahead as if the
        // network were up.
        if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
            // Only a callback runs here; the subscription is not cancelled, so the request still
            // goes out.
            onNetworkUnAvailable();
        } else {
            onStartHttpRequest();
        }
    }


    @Override
    public void onNext(HttpResult<T> tHttpResult) {
        Log.e("--onNext--", tHttpResult.toString());
        // Only RET_SUCCESS counts as success; every other return code goes to onResultFailure, and
        // a failure to handle the data goes to onError.
        if (tHttpResult.getReturncode() == Constants.RET_SUCCESS) {
            try {
                onResultSuccess(tHttpResult.getData());
            } catch (SQLException e) {
                e.printStackTrace();
                onError(e);
            }
        } else {
             onResultFailure(tHttpResult);
        }

    }

    @Override
    public void onError(Throwable e) {
        // Transport errors become a failed HttpResult, as in CommonSubscriber, so subclasses learn
        // of them through onResultFailure.
        Log.d("1234", "error");
        HttpResult<T> tHttpResult = new HttpResult<>();
        tHttpResult.setMessage(e.toString());
        tHttpResult.setCode("10005");
        onResultFailure(tHttpResult);
    }

    @Override
    public void onComplete() {
        Log.d("1234", "onComplete");

    }

    /**
     * 请求成功回调（返回码为{@link Constants#RET_SUCCESS}）
     *
     * @param data
     * @throws SQLException
     */
    protected abstract void onResultSuccess(T data) throws SQLException;

    /**
     * 网络连接为空
     */
    protected void onNetworkUnAvailable() {
        Log.e("onNetworkUnAvailable", "当前网络不可用，请检查网络！");
    }


    /**
     * 请求失败回调
     *
     * @param result
     */
    protected abstract void onResultFailure(HttpResult<T> result);

    /**
     * 开始请求回调
     */
    protected void onStartHttpRequest() {
    }
}
