/*
 * Result of bookSaveReason: an empty answer entity, or the failure code and message.
 */
package com.dravaren.basesdk.service.basecloud.callback;

import com.dravaren.basesdk.service.basecloud.entity.BookSaveReasonEntity;

public interface BookSaveReasonCallback {
    void onBookSaveReasonSuccess(BookSaveReasonEntity entity);

    void onBookSaveReasonFailure(int code, String msg);
}
