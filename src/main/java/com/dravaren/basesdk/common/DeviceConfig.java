/*
 * Holds this device's camera settings in static fields that any code can read through the getters.
 * set overwrites them from a cloud entity. Until then the defaults apply: camera 0, a 640x480
 * preview and no cloud params.
 */
package com.dravaren.basesdk.common;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;

/**
 * Camera settings of this device: defaults until the device config arrives from the cloud.
 */
public class DeviceConfig {
    private static int sCameraId = 0;
    private static int sPreviewWidth = 640;
    private static int sPreviewHeight = 480;
    @Nullable
    private static String sCloudParams;

    public static void set(DeviceConfigEntity entity) {
        if (entity == null) {
            return;
        }
        sCameraId = entity.getCameraId();
        // The size is replaced only when both sides are positive, so an answer with a zero width
        // or height keeps 640x480 and never yields a zero-size preview.
        if (entity.getPreviewWidth() > 0 && entity.getPreviewHeight() > 0) {
            sPreviewWidth = entity.getPreviewWidth();
            sPreviewHeight = entity.getPreviewHeight();
        }
        // Kept as a JSON string with keys rotate and flip_type. A null cloudParam clears any
        // earlier value.
        sCloudParams = entity.getCloudParam() == null ? null : new Gson().toJson(entity.getCloudParam());
    }

    public static int getCameraId() {
        return sCameraId;
    }

    public static int getPreviewWidth() {
        return sPreviewWidth;
    }

    public static int getPreviewHeight() {
        return sPreviewHeight;
    }

    /**
     * JSON of DeviceConfigEntity.CloudParam, null before the device config arrived.
     */
    @Nullable
    public static String getCloudParams() {
        return sCloudParams;
    }
}
