/*
 * JNI wrapper over the "loc" native library, which is loaded once when this class is first
 * initialized. The native context handle lives in the loc field. init creates it, and every public
 * method passes it to its native call. Before init succeeds the handle is 0, so callers should run
 * init first, then locUnpack and setLocHotSpot, and only then the point and hit queries.
 */
package com.dravaren.basesdk.service.loc.impl.alg;

import com.dravaren.basesdk.common.utils.LogUtils;

public class LocNativeAPI {
    private static final String TAG = LocNativeAPI.class.getSimpleName();

    static {
        System.loadLibrary("loc");
    }

    /**
     * Native context handle; 0 means none has been created yet.
     */
    private long loc;

    private native long nEdgeLocInit(String locModel, String matchModel, int thread);

    // 直接调用，判断是否是创建的环境对象
    private native int nEdgeLocIsEmpty(long loc);

    // 设置图像尺寸,(包括匹配数据)
    private native int nEdgeLocSetImagesize(long loc, int width, int height);

    // 序列化模型
    private native int nEdgeLocPackMaxsize(long loc);

    // 设置底面特征
    private native int nEdgeLocUnpack(long loc, byte[] descriptor);

    // 内部函数用于输出特征帧特征
    private native void nEdgeLocPrint(long loc);

    // 计算点云投影
    private native void nEdgeLocPointsProject(long loc, Object[] points, Object[] poiResult);

    private native void nEdgeLocClear(long loc);

    private native void nEdgeLocDestroy(long loc);

    private native String nEdgeLocGetVersion();

    private native int[] nEdgeLocPointIdMix(long loc, float[][] shapes, int[] types, float x, float y);

    private native HitResult nEdgeLocPointIdNb(long loc, float x, float y, int detectMode, float thre);

    private native HitResult nEdgeLocPointIdNbUnique(long loc, float x, float y, int detectMode, float thre);

    private native void nEdgeLocSetHotspot(long loc, float[][] shapes, int[] types);

    private native int nEdgeLocPointId(long loc, float[] threshold, int idCnt, float objectLocSimilarityCycle, float objectLocMatchKeep, float objectLocMatchBreakThreshold, float objectLocVoteThres);

    public int[] getAvailableFDFrameIndexes(float[][] shapes, int[] types,
                                            float x, float y) {
        return nEdgeLocPointIdMix(loc, shapes, types, x, y);
    }

    /**
     * Runs two native hit queries with the same arguments. It merges the result of the unique
     * variant into the first result through setHitResult and logs the result before and after the
     * merge.
     */
    public HitResult getAvailableFDHitResult(float x,
                                             float y,
                                             int detectMode,
                                             float thre) {

        LogUtils.d(TAG,"mode = "+detectMode+"  thre = "+thre);
        HitResult hitResult = nEdgeLocPointIdNb(loc, x, y, detectMode, thre);
        LogUtils.d(TAG,hitResult.toString());

        HitResult nnsHit = nEdgeLocPointIdNbUnique(loc, x, y, detectMode, thre);
        hitResult.setHitResult(nnsHit);
        LogUtils.d(TAG,hitResult.toString());
        return hitResult;
    }

    /**
     * Either model path being null makes the whole call a no-op, and any existing handle is kept.
     */
    public void init(String locModel, String matchModel, int width, int height) {
        if (null == locModel || null == matchModel) {
            return;
        }
        // Releases the previous native context before the handle is overwritten, so that calling
        // init again does not leave it behind.
        if (loc != 0) {
            nEdgeLocDestroy(loc);
        }
        loc = nEdgeLocInit(locModel, matchModel, 0);
        // The native call receives (height, width), the reverse of init's own parameter order.
        nEdgeLocSetImagesize(loc, height, width);
        nEdgeLocPackMaxsize(loc);
    }

    public void setLocHotSpot(float[][] shapes, int[] types) {
        nEdgeLocSetHotspot(loc, shapes, types);
    }

    public void locUnpack(byte[] descriptor) {
        nEdgeLocUnpack(loc, descriptor);
    }

    /**
     * Each result slot is pre-filled with (-1, -1), so any point the native side does not write
     * keeps that value. For example, 3 input points give 3 results. A null input throws inside the
     * try block and is caught, and the method then returns null.
     */
    public Point2f[] locPoint(Point2f[] positionObjectArray) {
        Point2f[] poiResult = null;
        try {
            int length = positionObjectArray.length;
            poiResult = new Point2f[length];
            for (int i = 0; i < length; i++) {
                poiResult[i] = new Point2f(-1, -1);
            }
            nEdgeLocPointsProject(loc, positionObjectArray, poiResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return poiResult;
    }


}
