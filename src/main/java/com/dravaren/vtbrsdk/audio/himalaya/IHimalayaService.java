/*
 * Retrofit interface for one GET request: Retrofit resolves the relative path page/audio against
 * its base URL and appends the six arguments as query parameters. The answer arrives as an RxJava
 * Observable of BaseEntityT wrapping HimalayaAudioEntity, so no request is sent until something
 * subscribes.
 */
package com.dravaren.vtbrsdk.audio.himalaya;

import com.dravaren.basesdk.service.base.BaseEntityT;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface IHimalayaService {
    // GET <host>page/audio?albumId&pageIndex&deviceId&appKey&sn&sig -> {"code","msg","info":{"audioUrl"}}
    @GET("page/audio")
    Observable<BaseEntityT<HimalayaAudioEntity>> getHimalayaAudio(@Query("albumId") String albumId,
                                                                  @Query("pageIndex") String pageIndex,
                                                                  @Query("deviceId") String deviceId,
                                                                  @Query("appKey") String appKey,
                                                                  @Query("sn") String sn,
                                                                  @Query("sig") String sig);
}
