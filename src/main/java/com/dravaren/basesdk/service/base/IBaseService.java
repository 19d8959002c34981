package com.dravaren.basesdk.service.base;

import android.content.Context;

import androidx.annotation.Nullable;

/**
 * A service that VTServiceManager creates, registers and starts.
 */
public interface IBaseService {
    void start(@Nullable Context context);

    void stop();

    String getVersion();
}
