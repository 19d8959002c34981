package com.dravaren.basesdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.service.base.BaseEntityT;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseObserverTest {

    private static class Recorder extends BaseObserver<String> {
        String result;

        @Override
        protected void onSuccess(BaseEntityT<String> entity, long rttMs) {
            result = "ok " + entity.getData() + (rttMs >= 0 ? "" : " bad rtt");
        }

        @Override
        protected void onFailure(int code, String msg) {
            result = code + " " + msg;
        }
    }

    private static String answer(String json) {
        Recorder recorder = new Recorder();
        recorder.onSubscribe(null);
        recorder.onNext(new Gson().fromJson(json, BaseEntityT.class));
        return recorder.result;
    }

    private static int error(Throwable e) {
        Recorder recorder = new Recorder();
        recorder.onSubscribe(null);
        recorder.onError(e);
        return Integer.parseInt(recorder.result.split(" ")[0]);
    }

    @Test
    public void serverCodesGoToSuccessOrFailure() {
        assertEquals("ok abc", answer("{\"code\":0,\"msg\":\"\",\"data\":\"abc\"}"));
        assertEquals("10007 not found", answer("{\"code\":10007,\"msg\":\"not found\"}"));
        assertEquals("311 expired", answer("{\"code\":311,\"msg\":\"expired\"}"));
    }

    @Test
    public void transportFailuresGetHttpErrCodes() {
        assertEquals(HttpErrCode.CONNECT_TIMEOUT, error(new SocketTimeoutException("failed to connect to /127.0.0.1")));
        assertEquals(HttpErrCode.SOCKET_TIMEOUT, error(new SocketTimeoutException("timeout")));
        assertEquals(HttpErrCode.NETWORK_ERROR, error(new ConnectException("refused")));
        assertEquals(HttpErrCode.HTTP_ERROR, error(new HttpException(Response.error(500,
                ResponseBody.create(MediaType.parse("text/plain"), "")))));
        assertEquals(HttpErrCode.UNKNOWN, error(new IllegalStateException("x")));
    }

    @Test
    public void onlyTransportCodesAreHttpErrors() {
        for (int code : new int[]{HttpErrCode.UNKNOWN, HttpErrCode.NETWORK_ERROR, 120, 122,
                HttpErrCode.HTTP_ERROR, HttpErrCode.PARSE_ERROR}) {
            assertTrue(String.valueOf(code), HttpErrCode.isHttpErr(code));
        }
        for (int code : new int[]{0, 1, 311, 1001, 10007, 10010, 10012, 10014, -1001, 70001}) {
            assertFalse(String.valueOf(code), HttpErrCode.isHttpErr(code));
        }
    }
}
