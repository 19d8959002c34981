/*
 * Deprecated Observer base for HttpResult streams that splits results as CommonSubscriber does but
 * sends errors to a separate hook. onSubscribe checks connectivity: when offline it disposes the
 * subscription and calls onNetworkUnAvailable, otherwise it calls onStartHttpRequest. Results with
 * RET_SUCCESS go to onResultSuccess and all others to onResultFailure. Every error, whatever its
 * type, ends in onNotHttpError rather than onResultFailure.
 */
package com.torneno.qxh.net;

import android.database.SQLException;
import android.util.Log;

import com.torneno.qxh.VTApp;
import com.torneno.qxh.utils.netUtil.NetworkUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

/**
 * <p>文件描述：请求订阅者<p>
 * <p/>
 */
@Deprecated
public abstract class HttpObserver<T> implements Observer<HttpResult<T>> {

    private boolean isErrorHandled;


    @Override
    public void onSubscribe(Disposable d) {
        VTApp context = VTApp.getInstance();

        // When VTApp has no instance, the check is skipped and the request goes ahead.
        if (context != null && !NetworkUtils.isNetworkAvailable(context)) {
            if (d != null && !d.isDisposed())
                d.dispose();
            onNetworkUnAvailable();
        } else {
            onStartHttpRequest();
        }
    }

    @Override
    public void onNext(HttpResult<T> tHttpResult) {
        Log.e("--onNext--", tHttpResult.toString());
        if (tHttpResult.getReturncode() == Constants.RET_SUCCESS) {
            try {
                onResultSuccess(tHttpResult.getData());
            } catch (SQLException e) {
                e.printStackTrace();
                // Unlike in CommonSubscriber, a SQLException here reaches onNotHttpError, not
                // onResultFailure.
                onError(e);
            }
        } else {
            onResultFailure(tHttpResult);
        }
    }

    @Override
    public void onError(Throwable e) {
        Log.e("--onError--", e.toString());
        // Anything that onNotHttpError throws is caught and printed here, so it never propagates
        // out of onError.
        try {
            // timeouts, app errors and unknown hosts go to onNotHttpError like any other error
            if (e instanceof SocketTimeoutException) {
                onNotHttpError(e);
            } else if (e instanceof HttpException) {
                ((HttpException) e).response().errorBody();
                // isErrorHandled is private and never set, so this check always passes.
                if (!isErrorHandled) {
                    onNotHttpError(e);
                }
            } else if (e instanceof AppError) {
                onNotHttpError(e);
            } else if (e instanceof UnknownHostException) {
                onNotHttpError(e);
            } else {
                onNotHttpError(e);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onComplete() {
    }

    public void onFinished() {
    }

    protected abstract void onResultSuccess(T data) throws SQLException;

    protected abstract void onResultFailure(HttpResult<T> result);

    protected void onNetworkUnAvailable() {
    }

    protected void onNotHttpError(Throwable e) {
    }

    protected void onStartHttpRequest() {

    }
}
