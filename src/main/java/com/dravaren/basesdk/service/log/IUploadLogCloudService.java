/*
 * Declares log upload in two forms, one file or a list of files, each reporting through an
 * UploadLogCallback.
 */
package com.dravaren.basesdk.service.log;

import com.dravaren.basesdk.service.base.IBaseService;
import com.dravaren.basesdk.service.log.callback.UploadLogCallback;

import java.io.File;
import java.util.List;

public interface IUploadLogCloudService extends IBaseService {
    void uploadLog(File file, UploadLogCallback listener);

    void uploadLog(List<File> files, UploadLogCallback listener);
}
