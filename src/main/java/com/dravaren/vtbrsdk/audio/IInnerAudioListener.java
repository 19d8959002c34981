/*
 * Playback events, each keyed by the audio's url and item id.
 */
package com.dravaren.vtbrsdk.audio;

interface IInnerAudioListener {
    void onPrepared(String url, int id);

    void onComplete(String url, int id);

    void onError(String url, int id, int errorCode, String errorMsg);
}
