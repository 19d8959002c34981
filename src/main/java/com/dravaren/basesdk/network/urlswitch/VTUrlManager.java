/*
 * Adds an OkHttp interceptor that, on every request, reads the current host for the key. When the
 * scheme, host or port differ, it rewrites just those three and keeps the path, query, headers and
 * body. A host string that fails to parse leaves the request unchanged.
 */
package com.dravaren.basesdk.network.urlswitch;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Sends a client's requests to the current host of its key, so a host switch reaches clients
 * already built.
 */
public class VTUrlManager {

    private static final class Holder {
        private static final VTUrlManager INSTANCE = new VTUrlManager();
    }

    public static VTUrlManager getInstance() {
        return Holder.INSTANCE;
    }

    private VTUrlManager() {
    }

    public OkHttpClient.Builder with(String key, OkHttpClient.Builder builder) {
        return builder.addInterceptor(chain -> {
            Request request = chain.request();
            HttpUrl host = HttpUrl.parse(UrlGenerator.getServiceHost(key));
            HttpUrl url = request.url();
            // The port is compared too, because the same host name on another port is a different
            // server.
            if (host == null || (host.scheme().equals(url.scheme()) && host.host().equals(url.host())
                    && host.port() == url.port())) {
                return chain.proceed(request);
            }
            HttpUrl newUrl = url.newBuilder().scheme(host.scheme()).host(host.host()).port(host.port()).build();
            return chain.proceed(request.newBuilder().url(newUrl).build());
        });
    }
}
