package com.torneno.qxh.utils;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Holds the one camera of the feedback screen: CameraSurfaceView opens it and gives it its surface,
 * the screen starts and stops the preview and takes single preview frames through takePicture.
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";

    private static Camera sCamera;

    /**
     * Opens the camera with an NV21 preview of the given size; if the size is refused, the
     * camera's own preview size stays. Null when the camera cannot be opened.
     */
    public static Camera openCamera(int cameraId, int width, int height) {
        releaseCamera();
        try {
            sCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "open camera " + cameraId + " failed: " + e.getMessage());
            return null;
        }
        try {
            Camera.Parameters parameters = sCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(width, height);
            sCamera.setParameters(parameters);
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "preview size " + width + "x" + height + " refused: " + e.getMessage());
        }
        return sCamera;
    }

    public static void setPreviewDisplay(SurfaceHolder holder) {
        if (sCamera == null) {
            return;
        }
        try {
            sCamera.setPreviewDisplay(holder);
        } catch (IOException e) {
            LogUtils.e(TAG, "setPreviewDisplay: " + e.getMessage());
        }
    }

    public static void startPreview() {
        if (sCamera != null) {
            sCamera.startPreview();
        }
    }

    public static void stopPreview() {
        if (sCamera != null) {
            sCamera.stopPreview();
        }
    }

    public static void releaseCamera() {
        if (sCamera != null) {
            sCamera.setPreviewCallback(null);
            sCamera.stopPreview();
            sCamera.release();
            sCamera = null;
        }
    }

    /**
     * Hands the coming preview frames to the callback; null stops them.
     */
    public static void takePicture(Camera.PreviewCallback callback) {
        if (sCamera != null) {
            sCamera.setPreviewCallback(callback);
        }
    }
}
