package com.dravaren.vtbrsdk.audio.base;

import androidx.annotation.Nullable;

/**
 * The audio of a page (type 2) or of a hot zone (type 3), one item list per channel.
 */
public class PageAudio {
    public int type;
    public int priority;
    @Nullable
    public AudioItem[] bgmItems;
    @Nullable
    public AudioItem[] voiceItems;
    @Nullable
    public AudioItem[] effectItems;
}
