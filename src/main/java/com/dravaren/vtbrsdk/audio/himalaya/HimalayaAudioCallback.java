/*
 * Page audio fetch result: the entity on success, or a code and message.
 */
package com.dravaren.vtbrsdk.audio.himalaya;

public interface HimalayaAudioCallback {
    void onGetAudioSuccess(HimalayaAudioEntity audioEntity);

    void onGetAudioFail(int code, String msg);
}
