package com.dravaren.vtbrsdk.audio.himalaya;

/**
 * The third-party audio of one album page.
 */
public class HimalayaAudioEntity {
    private String audioUrl;

    public String getAudioUrl() {
        return audioUrl;
    }
}
