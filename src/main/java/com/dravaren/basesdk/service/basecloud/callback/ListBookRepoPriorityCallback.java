/*
 * Result of getListBookRepoPriority: the book's resource libraries in the order the server lists
 * them, or the failure code and message.
 */
package com.dravaren.basesdk.service.basecloud.callback;

import com.dravaren.basesdk.service.basecloud.entity.BookResourceLibraryInfoEntity;

import java.util.List;

public interface ListBookRepoPriorityCallback {
    void onGetListBookResourceSuccess(List<BookResourceLibraryInfoEntity> list);

    void onGetListBookResourceFailure(int code, String msg);
}
