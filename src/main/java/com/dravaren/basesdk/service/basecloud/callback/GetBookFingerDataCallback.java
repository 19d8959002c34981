/*
 * Result of getBookFingerData: the book's hot zones per page, or failure code and message.
 */
package com.dravaren.basesdk.service.basecloud.callback;

import com.dravaren.basesdk.service.base.book.BookFingerData;

public interface GetBookFingerDataCallback {
    void onGetBookFingerDataSuccess(BookFingerData bookFingerData);

    void onGetBookFingerDataFail(int code, String msg);
}
