/*
 * Contract for a native localization algorithm. It is set up with model paths and an image size,
 * fed base-map feature data and hot-spot shapes, and then asked to project points or to resolve
 * hits at a coordinate.
 */
package com.dravaren.basesdk.service.loc;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravaren.basesdk.service.base.IBaseService;
import com.dravaren.basesdk.service.loc.impl.alg.HitResult;
import com.dravaren.basesdk.service.loc.impl.alg.Point2f;

/**
 * description: 底层算法封装
 */
public interface IAlgLocNativeService extends IBaseService {
    /**
     * 获取可用的帧索引
     */
    int[] getAvailableFDFrameIndexes(float[][] shapes, int[] types,
                            float x, float y);

    /**
     * 命中结果
     */
     HitResult getAvailableFDHitResult(float x,
                                       float y,
                                       int detectMode,
                                       float thre);

    /**
     * 初始化算法
     */
     void initParams(String locModel, String matchModel,
                     int width, int height);

    /**
     * 定位计算
     */
     Point2f[] locPoint(@NonNull Point2f[] positionObjectArray);

    /**
     * 设置底图特征
     */
     void locUnpack(@Nullable String base64);

    /**
     * 热区列表
     */
     void setLocHotSpot(float[][] shapes, int[] types);

    /**
     * May return null, so callers must check the result before using the bytes.
     */
    @Nullable
     byte[] getLocBuff();
}
