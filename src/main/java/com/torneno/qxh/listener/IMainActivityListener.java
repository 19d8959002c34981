/*
 * Callbacks for the main screen: a recognition result model, book info, a play-control reset, and
 * a UI change given as two ints.
 */
package com.torneno.qxh.listener;

import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.vtbrsdk.model.VTBRBookDataModel;

public interface IMainActivityListener {
    void notifyRecognizeResult(VTBRBookDataModel data);

    /**
     * 重置播放控制按钮
     */
    void notifyResetPlayCtrl();

    void notifyBookInfo(BookInfoEntity data);

    void notifyUIChange(int ctrl,int area);
}
