package com.dravaren.vtbrsdk.listener;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.service.loc.impl.alg.Point2f;

/**
 * Called on the main thread. A true return means the app took over and the SDK plays nothing.
 */
public interface IFingerDetectListener {
    boolean onFingerDetectSuccess(Point2f[] points, Point2f[] relativePoints, @Nullable int[] frameIndexes, @Nullable String[] frameNames);

    void onFingerDetectFail(int errCode, String errMsg);
}
