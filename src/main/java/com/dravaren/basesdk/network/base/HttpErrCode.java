package com.dravaren.basesdk.network.base;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;

/**
 * Codes of failures that happen before a server answer could be read (100..199); server codes are
 * never in this range.
 */
public class HttpErrCode {
    public static final int UNKNOWN = 100;
    /**
     * No network, host not found or connection refused.
     */
    public static final int NETWORK_ERROR = 110;
    public static final int CONNECT_TIMEOUT = 120;
    /**
     * Read, write or whole-call timeout.
     */
    public static final int SOCKET_TIMEOUT = 122;
    /**
     * HTTP status other than 2xx.
     */
    public static final int HTTP_ERROR = 130;
    /**
     * The body is not the expected JSON.
     */
    public static final int PARSE_ERROR = 140;

    public static boolean isHttpErr(int code) {
        return code >= UNKNOWN && code < 200;
    }

    public static int fromThrowable(Throwable e) {
        if (e instanceof HttpException) {
            return HTTP_ERROR;
        }
        if (e instanceof JsonParseException) {
            return PARSE_ERROR;
        }
        if (e instanceof SocketTimeoutException) {
            String msg = e.getMessage();
            return msg != null && msg.toLowerCase().contains("connect") ? CONNECT_TIMEOUT : SOCKET_TIMEOUT;
        }
        if (e instanceof ConnectException || e instanceof UnknownHostException) {
            return NETWORK_ERROR;
        }
        if (e instanceof InterruptedIOException) {
            return SOCKET_TIMEOUT;
        }
        if (e instanceof IOException) {
            return NETWORK_ERROR;
        }
        return UNKNOWN;
    }
}
