/*
 * Adapts LogService's RxJava upload observables to UploadLogCallback. Each upload subscribes right
 * away and forwards either the failure code and message, or the response entity with its request
 * time. stop cancels calls still waiting in the shared HTTP client's queue.
 */
package com.dravaren.basesdk.service.log.impl;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.log.IUploadLogCloudService;
import com.dravaren.basesdk.service.log.callback.UploadLogCallback;
import com.dravaren.basesdk.service.log.impl.apiservice.LogService;

import java.io.File;
import java.util.List;

public class UploadLogCloudService implements IUploadLogCloudService {
    /**
     * One LogService per instance, so all uploads and cancelAll work through the same OkHttp
     * client.
     */
    private LogService mLogService;

    public UploadLogCloudService() {
        mLogService=new LogService();
    }

    @Override
    public void stop() {
        // Only queued calls are cancelled, and uploads already running are left to finish.
        mLogService.cancelAll();
    }

    @Override
    public void start(@Nullable Context context) {

    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void uploadLog(File file,UploadLogCallback listener) {
        // Subscribing starts the request. With a null listener the upload still runs, and its
        // outcome is dropped.
        mLogService.uploadLog(file).subscribe(new BaseObserver<Object>() {
            @Override
            protected void onFailure(int code, String error) {
                if (listener != null) {
                    listener.onFailure(code, error);
                }
            }

            @Override
            protected void onSuccess(BaseEntityT<Object> objectBaseEntity, long requestTime) {

                if (listener != null) {
                    listener.onSuccess(objectBaseEntity, requestTime);
                }
            }
        });
    }

    @Override
    public void uploadLog(List<File> files, UploadLogCallback listener) {
        // Same forwarding as the single-file overload, but the request carries a map of files sent
        // in one call.
        mLogService.uploadLog(files).subscribe(new BaseObserver<Object>() {
            @Override
            protected void onFailure(int code, String error) {
                if (listener != null) {
                    listener.onFailure(code, error);
                }
            }

            @Override
            protected void onSuccess(BaseEntityT<Object> objectBaseEntity, long requestTime) {

                if (listener != null) {
                    listener.onSuccess(objectBaseEntity, requestTime);
                }
            }
        });
    }
}
