/*
 * Feeds parsed server answers and thrown errors straight into the network observers, with no
 * network, and records which callback each one reaches. BaseObserver is checked for how it splits
 * server codes and which HttpErrCode it gives each transport error. OnResult is checked on its
 * string return codes, and CommnSubscriber and HttpObserver on how a thrown error reaches their
 * failure hooks.
 */
package com.dravaren.basesdk.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.torneno.qxh.net.AppError;
import com.torneno.qxh.net.CommnSubscriber;
import com.torneno.qxh.net.HttpObserver;
import com.torneno.qxh.net.HttpResult;
import com.torneno.qxh.net.OnResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseObserverTest {

    /**
     * Keeps the last callback as text, "ok <data>" on success and "<code> <msg>" on failure, so
     * each test compares one string.
     */
    private static class Recorder extends BaseObserver<String> {
        String result;

        @Override
        protected void onSuccess(BaseEntityT<String> entity, long rttMs) {
            // A negative round trip time adds " bad rtt", so a success with a bad rtt fails the
            // equality check.
            result = "ok " + entity.getData() + (rttMs >= 0 ? "" : " bad rtt");
        }

        @Override
        protected void onFailure(int code, String msg) {
            result = code + " " + msg;
        }
    }

    private static String answer(String json) {
        Recorder recorder = new Recorder();
        // onSubscribe comes before onNext or onError, the order in which an Rx source calls an
        // observer; no Disposable is needed here, so null is passed.
        recorder.onSubscribe(null);
        // Gson fills the raw BaseEntityT from the JSON; an answer without a data field leaves data
        // null.
        recorder.onNext(new Gson().fromJson(json, BaseEntityT.class));
        return recorder.result;
    }

    private static int error(Throwable e) {
        Recorder recorder = new Recorder();
        recorder.onSubscribe(null);
        recorder.onError(e);
        // The failure text starts with the code, so the first space-separated token is the
        // HttpErrCode.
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
        // The two SocketTimeoutExceptions differ only by message: one naming a failed connect maps
        // to CONNECT_TIMEOUT, a plain "timeout" to SOCKET_TIMEOUT. The IllegalStateException at
        // the end falls to UNKNOWN.
        assertEquals(HttpErrCode.CONNECT_TIMEOUT, error(new SocketTimeoutException("failed to connect to /127.0.0.1")));
        assertEquals(HttpErrCode.SOCKET_TIMEOUT, error(new SocketTimeoutException("timeout")));
        assertEquals(HttpErrCode.NETWORK_ERROR, error(new ConnectException("refused")));
        // Response.error builds a 500 response with an empty body, which retrofit wraps in
        // HttpException.
        assertEquals(HttpErrCode.HTTP_ERROR, error(new HttpException(Response.error(500,
                ResponseBody.create(MediaType.parse("text/plain"), "")))));
        assertEquals(HttpErrCode.UNKNOWN, error(new IllegalStateException("x")));
    }

    @Test
    public void onlyTransportCodesAreHttpErrors() {
        // Transport codes, including the bare 120 and 122, count as HTTP errors; server codes such
        // as 0, 311, 10007 and 70001, and the negative -1001, do not. Each assertion's message is
        // the code, so a failure names it.
        for (int code : new int[]{HttpErrCode.UNKNOWN, HttpErrCode.NETWORK_ERROR, 120, 122,
                HttpErrCode.HTTP_ERROR, HttpErrCode.PARSE_ERROR}) {
            assertTrue(String.valueOf(code), HttpErrCode.isHttpErr(code));
        }
        for (int code : new int[]{0, 1, 311, 1001, 10007, 10010, 10012, 10014, -1001, 70001}) {
            assertFalse(String.valueOf(code), HttpErrCode.isHttpErr(code));
        }
    }

    private static HttpResult<String> result(String code) {
        HttpResult<String> result = new HttpResult<>();
        result.setCode(code);
        return result;
    }

    @Test
    public void onResultPassesOnFailedCodesAndExpiredSessions() throws Exception {
        List<String> got = new ArrayList<>();
        OnResult<String> onResult = new OnResult<String>() {
            @Override
            protected void onResultSuccess(String data) {
                got.add("ok");
            }

            @Override
            protected void onResultFaliure(HttpResult<String> result) {
                got.add("failure " + result.getReturncode());
            }

            @Override
            protected void onTokenExpire() {
                got.add("expired");
            }
        };
        // Codes are strings here. "10000" is success, "10007" a plain failure, and "104" an
        // expired session, which gets its own hook instead of the failure one.
        for (String code : new String[]{"10000", "10007", "104"}) {
            onResult.accept(result(code));
        }
        assertEquals("[ok, failure 10007, expired]", got.toString());
    }

    @Test
    public void commnSubscriberPassesTransportErrorsToOnResultFailure() {
        List<String> got = new ArrayList<>();
        new CommnSubscriber<String>() {
            @Override
            protected void onResultSuccess(String data) {
            }

            @Override
            protected void onResultFailure(HttpResult<String> result) {
                got.add(result.getReturncode() + " " + result.getMessage());
            }
        }.onError(new SocketTimeoutException("timeout"));
        // The SocketTimeoutException becomes an HttpResult with return code 10005 and the
        // exception's toString as its message.
        assertEquals("[10005 java.net.SocketTimeoutException: timeout]", got.toString());
    }

    @Test
    public void httpObserverPassesTimeoutsUnknownHostsAndAppErrorsOn() {
        List<Throwable> got = new ArrayList<>();
        HttpObserver<String> observer = new HttpObserver<String>() {
            @Override
            protected void onResultSuccess(String data) {
            }

            @Override
            protected void onResultFailure(HttpResult<String> result) {
            }

            @Override
            protected void onNotHttpError(Throwable e) {
                got.add(e);
            }
        };
        // Each error, including the app's own AppError, reaches onNotHttpError unchanged and in
        // order; Throwable equality is identity, so the list check proves the same objects
        // arrived.
        List<Throwable> errors = Arrays.asList(new SocketTimeoutException("timeout"),
                new UnknownHostException("example.invalid"), new AppError(1));
        for (Throwable e : errors) {
            observer.onError(e);
        }
        assertEquals(errors, got);
    }
}
