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
    int[] getAvailableFDFrameIndexes(float[][] threshold, int[] consistentFrameIndexs,
                            float objectLocHitWeight, float matchType);

    /**
     * 命中结果
     */
     HitResult getAvailableFDHitResult(float objectLocMaxHitWeight,
                                       float objectLocHitWeightWeight,
                                       int matchType,
                                       float matchTypeKeepMax);

    /**
     * 初始化算法
     */
     void initParams(String thresholdLocModel, String objectLocThreshold,
                     int matchSizeLoc, int matchSizeTrack);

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
     void setLocHotSpot(float[][] locate, int[] locateArea);

    /**
     * May return null.
     */
    @Nullable
     byte[] getLocBuff();
}
