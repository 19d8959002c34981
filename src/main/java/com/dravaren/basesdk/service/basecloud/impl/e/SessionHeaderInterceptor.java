package com.dravaren.basesdk.service.basecloud.impl.e;

import com.dravaren.basesdk.service.basecloud.impl.d.CloudSession;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the session headers token and Cookie (from CloudSession) to every request, when they are
 * known.
 */
public class SessionHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        String token = CloudSession.getToken();
        String cookie = CloudSession.getCookie();
        if (token != null) {
            builder.header("token", token);
        }
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        return chain.proceed(builder.build());
    }
}
