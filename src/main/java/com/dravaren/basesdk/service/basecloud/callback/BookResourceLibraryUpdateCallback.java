/*
 * Result of updateBookRepo: bare success, or failure code and message.
 */
package com.dravaren.basesdk.service.basecloud.callback;

public interface BookResourceLibraryUpdateCallback {
    void updateBookResourceLibrarySuccess();

    void updateBookResourceLibraryFailure(int code, String msg);
}
