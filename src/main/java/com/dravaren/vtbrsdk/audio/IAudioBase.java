/*
 * Lifecycle pair for audio components: init with an Android Context, then release.
 */
package com.dravaren.vtbrsdk.audio;

import android.content.Context;

public interface IAudioBase {
    void init(Context context);

    void release();
}
