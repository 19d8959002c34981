/*
 * OkHttp interceptor that retries a request once after a synchronous re-login when the response
 * body carries code 1001. It reads the body first into a buffered copy, so the original response
 * can still be read by whoever receives it. When the code matches, it rebuilds the request's token
 * and Cookie headers from CloudSession and proceeds again. The volatile refreshing flag stops
 * responses seen while a refresh is under way from starting another refresh.
 */
package com.dravaren.basesdk.service.basecloud.impl.e;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.dravaren.basesdk.VTServiceManager;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.service.base.BaseEntity;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.impl.d.CloudSession;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class TokenRefreshInterceptor implements Interceptor {
    private static final String TAG = "TokenRefreshInterceptor";
    private static final Charset CHARSET = Charset.forName("UTF-8");
    /**
     * True only between the start of refreshToken() and the rebuilt request; while it is set, any
     * expired-token response passes through unchanged.
     */
    private volatile boolean refreshing = false;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String responseBody = readResponseBody(response);
        // A single retry is made, and its response is returned as it is, so a second 1001 reply is
        // not refreshed again.
        if (isTokenExpired(responseBody) && !refreshing) {
            refreshing = true;
            LogUtils.d(TAG, "自动刷新Token,然后重新请求数据");
            // Must finish before the headers are rebuilt, since CloudSession.getToken() and
            // CloudSession.getCookie() are read right after to supply the new values.
            refreshToken();
            Request newRequest = chain.request()
                    .newBuilder()
                    .removeHeader("token")
                    .removeHeader("Cookie")
                    .addHeader("token", CloudSession.getToken())
                    .addHeader("Cookie", CloudSession.getCookie()).build();
            // Cleared before the retry proceeds, so the retried response is never checked by this
            // branch.
            refreshing = false;
            return chain.proceed(newRequest);
        }
        return response;
    }

    /**
     * Returns false when readResponseBody gave null, because Gson.fromJson of a null string yields
     * null.
     */
    private boolean isTokenExpired(String responseBody) {
        BaseEntity baseEntity = new BaseEntity();
        try {
            baseEntity = new Gson().fromJson(responseBody, BaseEntity.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        // an empty or unreadable body parses to null
        return baseEntity != null && baseEntity.getCode() == 1001;
    }

    /**
     * Does nothing when no IBaseCloudService is registered, and the retry then goes out with the
     * unchanged session values.
     */
    private void refreshToken() {
        Log.w(TAG, "refreshToken");
        IBaseCloudService service = (IBaseCloudService) VTServiceManager.getService(IBaseCloudService.class);
        if (service != null)
            service.reLoginSync();
    }


    /**
     * Returns null for compressed bodies, unsupported charsets, binary-looking content or a
     * declared length of 0. An unknown length (-1) is still read. Reading from a clone of the
     * buffer leaves the buffered bytes in place for the caller to consume.
     */
    private String readResponseBody(Response response) throws IOException {
        ResponseBody responseBody = response.body();
        String rs = null;
        long contentLength = responseBody.contentLength();
        boolean isGzip = hasContentEncoding(response.headers());
        if (!isGzip) {
            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            Buffer buffer = source.buffer();
            Charset charset = CHARSET;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                try {
                    charset = contentType.charset(CHARSET);
                } catch (UnsupportedCharsetException e) {
                    return null;
                }
            }
            if (!isPrintable(buffer))
                return null;

            if (contentLength != 0) {
                rs = buffer.clone().readString(charset);
            }
        }
        return rs;
    }

    /**
     * Any encoding other than identity counts, for example "gzip" or "br", and such bodies are not
     * decoded here.
     */
    private boolean hasContentEncoding(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }

    private static boolean isPrintable(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false;
        }
    }
}
