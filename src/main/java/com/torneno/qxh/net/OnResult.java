package com.torneno.qxh.net;

import android.database.SQLException;
import android.util.Log;

import io.reactivex.functions.Consumer;

/**
 * <p>文件描述：请求订阅者<p>
 * <p/>
 */
@Deprecated
public abstract class OnResult<T> implements Consumer<HttpResult<T>> {

    @Override
    public void accept(HttpResult<T> tHttpResult) throws Exception {
        // A failed return code goes to onResultFaliure, an expired session to onTokenExpire. Any
        // exception, including one from onResultSuccess, is logged and swallowed.
        try {
            if (tHttpResult.getReturncode() == Constants.RET_SUCCESS) {
                onResultSuccess(tHttpResult.getData());
            } else if (tHttpResult.getReturncode() != Constants.RET_SESSIONID_OVERDATE) {
                onResultFaliure(tHttpResult);
            } else {
                onTokenExpire();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("OnResult", e.toString());
        }
    }

    protected void onResultFaliure(HttpResult<T> result) {

    }

    protected abstract void onResultSuccess(T data) throws SQLException;

    /**
     * 本地token失效
     */
    protected void onTokenExpire() {

    }

}
