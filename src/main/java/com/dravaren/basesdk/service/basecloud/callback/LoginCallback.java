/*
 * Login result; on success any returned session is stored before onLoginSuccess runs.
 */
package com.dravaren.basesdk.service.basecloud.callback;

public interface LoginCallback {
    void onLoginSuccess();

    void onLoginFail(int code, String msg);
}
