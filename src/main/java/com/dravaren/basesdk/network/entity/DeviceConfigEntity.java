/*
 * Data holder for the device config answer, read by DeviceConfig.set. It has getters only, so a
 * field that is never assigned reads 0 or null.
 */
package com.dravaren.basesdk.network.entity;

/**
 * Camera settings of this device model; cloudParam is how frames are turned before display.
 */
public class DeviceConfigEntity {
    private int cameraId;
    private int previewWidth;
    private int previewHeight;
    private CloudParam cloudParam;

    public int getCameraId() {
        return cameraId;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public CloudParam getCloudParam() {
        return cloudParam;
    }

    public static class CloudParam {
        private int rotate;
        /**
         * DeviceConfig serialises this class with Gson, so this field name becomes the flip_type
         * key of getCloudParams' JSON, next to rotate.
         */
        private int flip_type;

        public int getRotate() {
            return rotate;
        }

        public int getFlip_type() {
            return flip_type;
        }
    }
}
