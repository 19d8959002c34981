/*
 * Wraps the old android.hardware.Camera API for the one camera chosen by DeviceConfig. The holder
 * is always stored: if the camera is already open it is passed on at once, and otherwise open
 * passes whatever holder is stored by then. open sets NV21, picks the supported preview size
 * nearest in area to the configured one, starts the preview and forwards each frame with the size
 * the camera reports. close undoes all of this, so open can run again.
 */
package com.torneno.qxh.preview;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.common.DeviceConfig;
import com.torneno.qxh.utils.LogUtils;

import java.io.IOException;
import java.util.List;

/**
 * The reading camera: opens it on the preview surface and hands every NV21 preview frame to the
 * reading pipeline. The surface may come before or after the camera opens.
 */
public class VTCameraCtrl {
    private static final String TAG = VTCameraCtrl.class.getSimpleName();

    public interface FrameCallback {
        void onFrame(byte[] nv21, int width, int height);
    }

    private final Activity mActivity;
    @Nullable
    private SurfaceHolder mSurfaceHolder;
    @Nullable
    private Camera mCamera;
    private int mPreviewWidth;
    private int mPreviewHeight;

    public VTCameraCtrl(Activity activity) {
        mActivity = activity;
    }

    public void setSurfaceHolder(@Nullable SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
            } catch (IOException e) {
                LogUtils.e(TAG, "setPreviewDisplay: " + e.getMessage());
            }
        }
    }

    /**
     * Opens the camera of the device config and starts the preview; false when it cannot.
     */
    public boolean open(FrameCallback callback) {
        // A second open keeps the first camera and its callback, and ignores the new callback.
        if (mCamera != null) {
            return true;
        }
        try {
            // Camera.open throws a RuntimeException when the camera is busy or absent; the catch
            // below then reports false.
            mCamera = Camera.open(DeviceConfig.getCameraId());
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            Camera.Size size = pickPreviewSize(parameters.getSupportedPreviewSizes(),
                    DeviceConfig.getPreviewWidth(), DeviceConfig.getPreviewHeight());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
            }
            mCamera.setParameters(parameters);
            // The size is read back from the camera rather than taken from the chosen size,
            // because that choice can be null, and the camera then keeps its default size.
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = previewSize.width;
            mPreviewHeight = previewSize.height;
            // mSurfaceHolder may still be null here. A later setSurfaceHolder attaches the surface
            // to the camera that is already running.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            // The lambda reads the size fields on each frame. They are set above, before the
            // callback is registered.
            mCamera.setPreviewCallback((data, camera) -> callback.onFrame(data, mPreviewWidth, mPreviewHeight));
            mCamera.startPreview();
            return true;
        } catch (RuntimeException | IOException e) {
            LogUtils.e(TAG, "open camera: " + e.getMessage());
            // close does nothing while mCamera is null. So a failure in Camera.open itself leaves
            // nothing to release, while a failure after it releases the camera that was opened.
            close();
            return false;
        }
    }

    public void close() {
        if (mCamera == null) {
            return;
        }
        // The frame callback is cleared before stopping, so that no frame is handed on while the
        // camera is being stopped and released.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }

    /**
     * 0 until the first successful open. After close, the last size stays.
     */
    public int getPreviewWidth() {
        return mPreviewWidth;
    }

    public int getPreviewHeight() {
        return mPreviewHeight;
    }

    @Nullable
    private static Camera.Size pickPreviewSize(@Nullable List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width * size.height - width * height)
                        < Math.abs(best.width * best.height - width * height)) {
                    best = size;
                }
            }
        }
        return best;
    }
}
