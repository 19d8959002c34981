/*
 * Result of getBookInfo: the book entity, or the failure code and message.
 */
package com.dravaren.basesdk.service.basecloud.callback;

import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;

public interface BookInfoCallback {
    void onGetBookInfoSuccess(BookInfoEntity entity);

    void onGetBookInfoFail(int code, String msg);
}
