/*
 * Retrofit interface whose getQrCode sends a GET to /read/activation with deviceId and code as
 * query parameters.
 */
package com.torneno.qxh.net;

import io.reactivex.Flowable;

import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * <pre>
 * desc   : 书本相关请求
 * </pre>
 */
public interface BookServerApi {

    @GET("/read/activation")
    Flowable<HttpResult<String>> getQrCode(@Query("deviceId") String deviceId,
                                               @Query("code") String code);
}
