/*
 * Per-url playback events; completion also reports an elapsed value.
 */
package com.dravaren.vtbrsdk.audio.base;

public interface IPlayerListener {
    void onPrepared(String url);

    void onError(String url, int errorCode, String errorMsg);

    void onComplete(String url, int elapsed);
}
