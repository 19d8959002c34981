/*
 * Receives the result of an activation-code licence request: an auth code, or a code with a
 * message.
 */
package com.dravaren.basesdk.api;

public interface QRCodeAuthCallback {
    void onQRCodeAuthSuccess(String authCode);

    void onQRCodeAuthFail(int code, String msg);
}
