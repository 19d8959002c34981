package com.dravaren.vtbrsdk.listener;

/**
 * audioType: 1 system audio, 2 page reading audio, 3 finger audio.
 */
public interface IAudioStateListener {
    void onAudioStart(int audioType, int id);

    void onAudioComplete(int audioType, int id);
}
