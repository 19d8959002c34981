/*
 * Holds one shared OkHttpClient and one Retrofit, created lazily. getRetrofit and getClient check
 * for null without a lock and then call the synchronized buildRetrofit, which creates whichever
 * piece is missing. The client is built first because Retrofit takes it. The client uses 10-second
 * connect, read and write timeouts, BASIC request logging, and a pool that keeps up to 32 idle
 * connections for 5 minutes. Retrofit adds the RxJava2 call adapter and the Gson converter so that
 * service interfaces can return Flowable<HttpResult<T>>.
 */
package com.torneno.qxh.net;

import android.util.Log;

import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public class RetrofitRetriver {

    private static OkHttpClient mOkHttpClient;

    private static Retrofit mRetrofit;
    private static String url;

    public static Retrofit getRetrofit() {
        if (mRetrofit == null) {
            buildRetrofit();
        }
        return mRetrofit;
    }

    public static OkHttpClient getClient(){
        if (mOkHttpClient == null) {
            buildRetrofit();
        }
        return mOkHttpClient;
    }

    private static synchronized void buildRetrofit() {
        if (mOkHttpClient == null) {
            HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
                @Override
                public void log(String message) {
                    Log.e("12345678", "http"+message);
                }
            });
            httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
            mOkHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .connectionPool(new ConnectionPool(32, 5, TimeUnit.MINUTES))
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        }

        if (mRetrofit == null) {

            // The base URL comes from the system property vt.app.host, with a built-in default
            // when the property is unset.
            mRetrofit = new Retrofit.Builder()
                    .client(mOkHttpClient)
                    .baseUrl(System.getProperty("vt.app.host", "https://api.readserver.example"))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
    }

    /**
     * Builds both objects eagerly, so later getters find them ready.
     */
    public static synchronized void init() {
        buildRetrofit();
    }

}
