package com.dravaren.vtbrsdk.listener;

import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

/**
 * Called on the main thread. A true return means the app took over and the SDK skips its default.
 */
public interface IRecognizeListener {
    boolean onRecognizeSuccess(VTBRBookDataModel data);

    void onRecognizeFail(int retCode, String errMsg);

    boolean onGetBookInfoSuccess(BookInfoEntity data, boolean fromCache);

    void onGetBookInfoFail(int retCode, String errMsg);
}
