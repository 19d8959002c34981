/*
 * Forwards each algorithm call to one LocNativeAPI instance. The decoded feature bytes are kept in
 * mLocBuff. That field gates locPoint, so projection runs only after locUnpack has received
 * non-null data. The start and stop lifecycle hooks do nothing.
 */
package com.dravaren.basesdk.service.loc.impl;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravaren.basesdk.service.loc.IAlgLocNativeService;
import com.dravaren.basesdk.service.loc.impl.alg.HitResult;
import com.dravaren.basesdk.service.loc.impl.alg.LocNativeAPI;
import com.dravaren.basesdk.service.loc.impl.alg.Point2f;

public class AlgLocNativeService implements IAlgLocNativeService {
    /**
     * Stays null until locUnpack decodes a string, and is replaced on each later non-null call.
     */
    private byte[] mLocBuff;

    private LocNativeAPI mLocNativeAPI = new LocNativeAPI();

    @Override
    public int[] getAvailableFDFrameIndexes(float[][] shapes, int[] types, float x, float y) {
        return mLocNativeAPI.getAvailableFDFrameIndexes(shapes,types,x,y);
    }

    @Override
    public HitResult getAvailableFDHitResult(float x, float y, int detectMode, float thre) {
        return mLocNativeAPI.getAvailableFDHitResult(x,y,detectMode,thre);
    }

    @Override
    public void initParams(String locModel, String matchModel, int width, int height) {
        mLocNativeAPI.init(locModel,matchModel,width,height);
    }

    @Override
    public Point2f[] locPoint(@NonNull Point2f[] positionObjectArray) {
        // Returns null instead of calling native code until feature data has been unpacked at
        // least once.
        if (null != mLocBuff){
            return mLocNativeAPI.locPoint(positionObjectArray);
        }else {
            return null;
        }
    }

    @Override
    public void locUnpack(@Nullable String base64) {
        // A null argument leaves the earlier buffer and the native feature state untouched.
        if (null == base64){
            return;
        }
        // Decoding malformed Base64 throws IllegalArgumentException before anything reaches native
        // code.
        mLocBuff = Base64.decode(base64, Base64.DEFAULT);
        mLocNativeAPI.locUnpack(mLocBuff);
    }

    @Override
    public void setLocHotSpot(float[][] shapes, int[] types) {
        mLocNativeAPI.setLocHotSpot(shapes,types);
    }

    @Override
    public byte[] getLocBuff() {
        return null;
    }

    @Override
    public void start(@Nullable Context context) {

    }

    @Override
    public void stop() {

    }

    @Override
    public String getVersion() {
        return "1.0";
    }
}
