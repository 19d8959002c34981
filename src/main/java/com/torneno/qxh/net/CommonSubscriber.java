/*
 * Base Flowable subscriber for HttpResult responses that funnels every outcome into two hooks.
 * onStart checks connectivity through VTApp and then calls either onNetworkUnAvailable or
 * onStartHttpRequest. onNext passes the data to onResultSuccess only when the return code equals
 * RET_SUCCESS, and passes the whole result to onResultFailure otherwise. Transport errors, and a
 * SQLException thrown by onResultSuccess, become a synthetic failed HttpResult, so subclasses
 * handle every failure in onResultFailure.
 */
package com.torneno.qxh.net;

import android.database.SQLException;
import android.util.Log;

import com.torneno.qxh.VTApp;
import com.torneno.qxh.utils.netUtil.NetworkUtils;

import io.reactivex.subscribers.ResourceSubscriber;

/**
 * <p>文件描述：请求订阅者<p>
 * <p/>
 */

public abstract class CommonSubscriber<T> extends ResourceSubscriber<HttpResult<T>> {
    /**
     * {@inheritDoc}
     * 订阅开始时调用
     * 检测网络，如果网络中断，执行onNetworkUnAvailable
     */
    @Override
    protected void onStart() {
        // This must run first: ResourceSubscriber's onStart requests Long.MAX_VALUE items, and
        // without it no results would arrive.
        super.onStart();
        Log.d("CommonSubscriber", "---onStart---");
        VTApp context = VTApp.getInstance();

        // If VTApp has no instance, the check is skipped and onStartHttpRequest runs.
        if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
            onNetworkUnAvailable();
        } else {
            onStartHttpRequest();
        }
    }

    @Override
    public void onNext(HttpResult<T> tHttpResult) {
        Log.d("CommonSubscriber", "---onNext---" + tHttpResult.toString());
        // Only RET_SUCCESS counts as success; any other return code is handed to onResultFailure,
        // and a failure to handle the data goes through onError to it as well.
        if (tHttpResult.getReturncode() == Constants.RET_SUCCESS) {
            try {
                onResultSuccess(tHttpResult.getData());
            } catch (SQLException e) {
                e.printStackTrace();
                // This routes the database failure through onError, so it reaches onResultFailure
                // with the exception text as its message.
                onError(e);
            }
        } else {
            onResultFailure(tHttpResult);
        }
    }


    @Override
    public void onError(Throwable e) {
        Log.e("CommonSubscriber", "---onError---" + e.toString());
        // The synthetic result takes its message from e.toString() and a fixed code string, which
        // gives onResultFailure one shape for all failures.
        HttpResult<T> tHttpResult = new HttpResult<>();
        tHttpResult.setMessage(e.toString());
        tHttpResult.setCode("10005");
        onResultFailure(tHttpResult);
    }

    @Override
    public void onComplete() {
        Log.d("CommonSubscriber", "---onComplete---");
    }

    protected abstract void onResultSuccess(T data) throws SQLException;

    protected abstract void onResultFailure(HttpResult<T> result);

    protected void onNetworkUnAvailable() {
    }

    protected void onStartHttpRequest() {
    }
}
