package com.dravaren.vtbrsdk.recognize;

/**
 * PLAY_MODE_ONLINE keeps book resources up to date; PLAY_MODE_LOCAL (2) plays what is stored and
 * never updates it.
 */
public class PlayMode {
    public static final int PLAY_MODE_ONLINE = 1;
    public static final int PLAY_MODE_LOCAL = 2;

    private static int sPlayMode = PLAY_MODE_ONLINE;

    public static int getPlayMode() {
        return sPlayMode;
    }
}
