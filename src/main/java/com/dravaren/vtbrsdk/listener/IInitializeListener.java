/*
 * Initialization outcome: success, or a return code with an error message.
 */
package com.dravaren.vtbrsdk.listener;

public interface IInitializeListener {
    void onInitSuccess();

    void onInitFail(int retCode, String errMsg);
}
