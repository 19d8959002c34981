package com.dravaren.basesdk.service.basecloud.impl.api;

import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.base.book.BookFingerData;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.BookResourceLibraryInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.BookSaveReasonEntity;
import com.dravaren.basesdk.service.basecloud.entity.LicenseEntity;
import com.dravaren.basesdk.service.basecloud.entity.LoginEntity;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;

import java.util.List;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

/**
 * SDK cloud API (host key "cloud"). Every answer is the envelope {"code","msg","data"}; requests
 * carry the headers token and Cookie.
 */
public interface IBaseCloudApi {

    // Licence for an activation code: data = LicenseEntity {"license"}.
    @FormUrlEncoded
    @POST("sdk/license")
    Observable<BaseEntityT<LicenseEntity>> getLicense(@Field("activeCode") String activeCode, @Field("deviceId") String deviceId);

    // Login with the licence: data = LoginEntity {"token","cookie"}.
    @FormUrlEncoded
    @POST("sdk/login")
    Observable<BaseEntityT<LoginEntity>> login(@Field("license") String license, @Field("deviceId") String deviceId);

    // One frame: part "image" a gray JPEG (image/jpeg, file name frame.jpg), fields width, height, type (1 brs, 2 fds, 3 both), context JSON.
    @Multipart
    @POST("sdk/recognize")
    Observable<BaseEntityT<RecognizeEntity>> recognize(@Part MultipartBody.Part image, @Part("width") RequestBody width,
                                                       @Part("height") RequestBody height, @Part("type") RequestBody type,
                                                       @Part("context") RequestBody context);

    // Book info with the audio pack (resUrl, resMd5, timestamp): data = BookInfoEntity.
    @GET("sdk/book/info")
    Observable<BaseEntityT<BookInfoEntity>> getBookInfo(@Query("bookId") int bookId, @Query("securityId") int securityId);

    // Hot zones of a book: data = BookFingerData.
    @GET("sdk/book/finger")
    Observable<BaseEntityT<BookFingerData>> getBookFingerData(@Query("bookId") int bookId, @Query("securityId") int securityId);

    // Resource libraries of a book by priority: data = [BookResourceLibraryInfoEntity].
    @GET("sdk/book/repo/list")
    Observable<BaseEntityT<List<BookResourceLibraryInfoEntity>>> getListBookRepoPriority(@Query("bookId") int bookId);

    // Choose a book's resource library: data ignored.
    @FormUrlEncoded
    @POST("sdk/book/repo/update")
    Observable<BaseEntityT<Object>> updateBookRepo(@Field("bookId") int bookId, @Field("repoId") int repoId);

    // ISBN of a book that can't be read, with a reason: data = BookSaveReasonEntity.
    @FormUrlEncoded
    @POST("sdk/book/reason")
    Observable<BaseEntityT<BookSaveReasonEntity>> bookSaveReason(@Field("isbn") String isbn, @Field("reason") String reason);

    // Feedback photo: part "image" (image/jpeg, file name feedback.jpg); data ignored.
    @Multipart
    @POST("sdk/feedback")
    Observable<BaseEntityT<Object>> userFeedback(@Part MultipartBody.Part image);

    // Camera settings for this device brand: data = DeviceConfigEntity.
    @GET("sdk/device/config")
    Observable<BaseEntityT<DeviceConfigEntity>> getDeviceConfig(@Query("brand") String brand);
}
