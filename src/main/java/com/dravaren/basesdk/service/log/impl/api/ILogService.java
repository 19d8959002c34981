package com.dravaren.basesdk.service.log.impl.api;

import com.dravaren.basesdk.service.base.BaseEntityT;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Log upload API (host key "client"), envelope {"code","msg","data"}.
 */
public interface ILogService {

    // Several log files, one part per file named after the file; data ignored.
    @Multipart
    @POST("log/upload")
    Observable<BaseEntityT<Object>> uploadLog(@PartMap Map<String, RequestBody> files);

    // One log file (zip) in part "file"; data ignored.
    @Multipart
    @POST("log/upload")
    Observable<BaseEntityT<Object>> uploadLog(@Part MultipartBody.Part file);
}
