/*
 * Builds a Retrofit client for the "client" service host. The client uses a 15-second call
 * timeout, retries on connection failure and adds SessionHeaderInterceptor. It then uploads log
 * files as multipart bodies. Each upload returns the Retrofit observable wrapped by
 * ObjectLoader.observe, and cancelAll cancels the queued calls of the same client.
 */
package com.dravaren.basesdk.service.log.impl.apiservice;

import androidx.annotation.NonNull;

import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.urlswitch.UrlGenerator;
import com.dravaren.basesdk.network.urlswitch.VTUrlManager;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.basecloud.impl.e.SessionHeaderInterceptor;
import com.dravaren.basesdk.service.log.impl.api.ILogService;

import io.reactivex.Observable;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class LogService extends ObjectLoader {

    private OkHttpClient mOkHttpClient;
    private Retrofit mRetrofit;
    private ILogService mLogService;
    private static final String TAG = LogService.class.getSimpleName();

    public LogService() {
        //设置超时时间
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.callTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true).addInterceptor(new SessionHeaderInterceptor());
        // Runs before build(), so anything it adds to the builder becomes part of mOkHttpClient.
        VTUrlManager.getInstance().with("client",builder);
        mOkHttpClient = builder.build();

        // Uses the same "client" key as the builder setup, so the base URL and the client
        // configuration agree.
        String baseUrl = UrlGenerator.getServiceHost("client");

        //设置URL,Gson转换及设置了超时和失败重连的OkHttpClient,初始化Retrofit
        mRetrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(mOkHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        mLogService = mRetrofit.create(ILogService.class);
    }

    /**
     * 取消队列中的所有请求
     */
    public void cancelAll() {
        if (mOkHttpClient == null) return;
        // dispatcher().queuedCalls() excludes calls already executing, and those are not
        // cancelled.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
    }

    public Observable<BaseEntityT<Object>> uploadLog(@NonNull List<File> filelist) {
        // Keyed by file name, so two files with the same name from different directories, such as
        // two "app.log", end up as a single entry. The later one wins.
        Map<String, RequestBody> fileMap = new HashMap<>();
        for (File file : filelist) {
            // Each file body is typed multipart/form-data, and the request is built from the whole
            // map in one call.
            RequestBody imageBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
            String fileName = file.getName();
            fileMap.put(fileName, imageBody);
        }
        return observe(mLogService.uploadLog(fileMap));
    }

    /**
     * java上传log文件
     */
    public Observable<BaseEntityT<Object>> uploadLog(@NonNull File file) {
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // Sent as a single part named "file", with the file's own name as the filename.
        MultipartBody.Part body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);
        return observe(mLogService.uploadLog(body));
    }

}
