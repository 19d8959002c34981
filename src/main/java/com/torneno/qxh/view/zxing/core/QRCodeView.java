/*
 * Drives a decode loop. startSpot asks the camera for one preview frame. onPreviewFrame passes it
 * to a single worker thread. onDecoded on the main thread then either reports the text and stops
 * spotting, or requests the next one-shot frame. At most one frame is decoded at a time. The
 * object's lock guards the camera and surface holder. mSpotAble and mDecoding are volatile because
 * the worker and main threads read them. stopCamera releases the camera but keeps the view usable,
 * while onDestroy also drops the delegate and ends the worker thread.
 */
package com.torneno.qxh.view.zxing.core;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.torneno.qxh.utils.LogUtils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Camera scanner: shows the camera preview with a ScanBoxView on top and, while spotting, hands
 * one NV21 preview frame at a time to processData on a worker thread. Delegate callbacks arrive on
 * the main thread. startSpot opens the camera when needed and may be called from any thread.
 * After a result, spotting stops until startSpot is called again.
 */
public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private static final String TAG = "QRCodeView";
    /**
     * Mean preview luminance below which the surroundings count as dark.
     */
    private static final int DARK_LUMINANCE = 60;

    protected final ScanBoxView mScanBoxView;
    protected Delegate mDelegate;
    private Camera mCamera;
    private SurfaceHolder mSurfaceHolder;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * True while results are wanted; stopSpot and a successful result clear it.
     */
    private volatile boolean mSpotAble;
    /**
     * Set when a frame goes to the worker and cleared in onDecoded, so frames that arrive
     * meanwhile are dropped.
     */
    private volatile boolean mDecoding;
    /**
     * Last brightness reported to the delegate, so the callback fires only on a change; it starts
     * as bright.
     */
    private boolean mIsDark;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One daemon thread, so frames are decoded one after another and the thread does not keep the
     * process alive.
     */
    private final ExecutorService mDecodeExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        // The surface's lifecycle calls surfaceCreated and surfaceDestroyed below, which attach
        // and detach the preview display.
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScanBoxView = new ScanBoxView(context);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Decodes one NV21 frame, only inside scanBox when it is not null; null or empty when nothing
     * was found. Runs on the worker thread.
     */
    protected abstract String processData(byte[] data, int width, int height, Rect scanBox);

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    public ScanBoxView getScanBoxView() {
        return mScanBoxView;
    }

    /**
     * The box is the square QR style, which is the only one; this redraws it.
     */
    public void changeToScanQRCodeStyle() {
        mScanBoxView.postInvalidate();
    }

    public void showScanRect() {
        mMainHandler.post(() -> mScanBoxView.setVisibility(VISIBLE));
    }

    public void hiddenScanRect() {
        mMainHandler.post(() -> mScanBoxView.setVisibility(INVISIBLE));
    }

    public synchronized void startSpot() {
        startCamera();
        // mCamera stays null when opening failed; spotting then stays off, and the delegate is
        // told of the error instead.
        if (mCamera != null) {
            mSpotAble = true;
            // A one-shot callback delivers a single frame; the next is requested only after that
            // one has been decoded.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    public synchronized void stopSpot() {
        mSpotAble = false;
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
        }
    }

    public void startSpotAndShowRect() {
        startSpot();
        showScanRect();
    }

    public void stopSpotAndHiddenRect() {
        stopSpot();
        hiddenScanRect();
    }

    public synchronized void stopCamera() {
        stopSpot();
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void onDestroy() {
        stopCamera();
        mDelegate = null;
        // shutdownNow interrupts a running decode; anything it still posts is ignored because
        // mDelegate is now null.
        mDecodeExecutor.shutdownNow();
    }

    private void startCamera() {
        if (mCamera != null) {
            return;
        }
        // The first back camera, else camera 0; info stays the default (back, 0 degrees) when the
        // system lists no camera.
        int cameraId = 0;
        int count = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        // When the loop found no back camera, info holds the last camera's data, so it is read
        // again for camera 0.
        if (count > 0 && info.facing != Camera.CameraInfo.CAMERA_FACING_BACK) {
            Camera.getCameraInfo(cameraId, info);
        }
        try {
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Cameras without continuous focus keep their default focus mode.
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setDisplayOrientation(getDisplayOrientation(info));
            // Before the surface exists, the preview starts without a display; surfaceCreated
            // attaches one later.
            if (mSurfaceHolder != null) {
                mCamera.setPreviewDisplay(mSurfaceHolder);
            }
            mCamera.startPreview();
        } catch (Exception e) {
            LogUtils.e(TAG, "open camera failed: " + e.getMessage());
            // Camera.open may have succeeded before a later step failed, so the camera is released
            // so that it can be opened again.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            // Posted because startCamera may run on any thread, while delegate calls belong on the
            // main thread.
            mMainHandler.post(() -> {
                if (mDelegate != null) {
                    mDelegate.onScanQRCodeOpenCameraError();
                }
            });
        }
    }

    private int getDisplayOrientation(Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored: orientation 270 with the display at 90 gives (360 - 360
            // % 360) % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // Back camera: orientation 90 with the display at 0 gives 90, turning the sideways sensor
        // image upright on a portrait screen.
        return (info.orientation - degrees + 360) % 360;
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        // If the camera opened before the surface existed, the display is attached here and the
        // preview restarted, and the frame request is renewed if spotting is on.
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
                if (mSpotAble) {
                    mCamera.setOneShotPreviewCallback(this);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "setPreviewDisplay: " + e.getMessage());
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        // The preview stops but the camera stays open, so a new surface can resume it in
        // surfaceCreated.
        mSurfaceHolder = null;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive after stopSpot or during a decode are dropped without a new request.
        if (!mSpotAble || mDecoding || data == null) {
            return;
        }
        mDecoding = true;
        int width = mPreviewWidth;
        int height = mPreviewHeight;
        // The box is worked out before the hand-off, so the worker never reads the view.
        Rect scanBox = mScanBoxView.isOnlyDecodeScanBoxArea() ? getScanBoxInPreview(width, height) : null;
        mDecodeExecutor.execute(() -> {
            // Brightness is measured on every frame, whether or not a code is found, so the
            // delegate hears of light changes while scanning.
            boolean isDark = isDark(data, width, height);
            String result = null;
            try {
                result = processData(data, width, height, scanBox);
            } catch (Exception e) {
                LogUtils.w(TAG, "processData: " + e);
            }
            String text = result;
            mMainHandler.post(() -> onDecoded(isDark, text));
        });
    }

    /**
     * On the main thread, outside the lock, so that the delegate may call back into this view.
     */
    private void onDecoded(boolean isDark, String result) {
        // Cleared before any delegate call, so a frame requested from inside a callback is not
        // dropped.
        mDecoding = false;
        if (mDelegate != null && isDark != mIsDark) {
            mIsDark = isDark;
            mDelegate.onCameraAmbientBrightnessChanged(isDark);
        }
        // A stopSpot that arrived during the decode discards this result.
        if (!mSpotAble || mDelegate == null) {
            return;
        }
        if (!TextUtils.isEmpty(result)) {
            // Cleared before the callback, so a startSpot made inside onScanQRCodeSuccess turns
            // spotting back on.
            mSpotAble = false;
            mDelegate.onScanQRCodeSuccess(result);
        } else {
            requestFrame();
        }
    }

    private synchronized void requestFrame() {
        if (mSpotAble && mCamera != null) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * The scan box mapped onto the preview frame in proportion to this view's size.
     */
    private Rect getScanBoxInPreview(int previewWidth, int previewHeight) {
        Rect box = mScanBoxView.getBoxRect();
        // Before layout, or with an empty box, the whole frame is decoded.
        if (getWidth() == 0 || getHeight() == 0 || box.isEmpty()) {
            return null;
        }
        // Each edge is scaled linearly: a box left of 270 in a view 1080 px wide over a frame 1920
        // wide maps to 270*1920/1080 = 480.
        return new Rect(box.left * previewWidth / getWidth(), box.top * previewHeight / getHeight(),
                box.right * previewWidth / getWidth(), box.bottom * previewHeight / getHeight());
    }

    private static boolean isDark(byte[] data, int width, int height) {
        // Only the Y plane, the first width*height bytes of NV21, is read; taking the minimum
        // guards against a short buffer.
        int count = Math.min(width * height, data.length);
        if (count <= 0) {
            return false;
        }
        long sum = 0;
        int samples = 0;
        // Samples every 16th byte, so a 640x480 frame gives 307200 / 16 = 19200 samples.
        for (int i = 0; i < count; i += 16) {
            sum += data[i] & 0xff;
            samples++;
        }
        // Integer mean of the 0..255 values; samples is at least 1 because count > 0.
        return sum / samples < DARK_LUMINANCE;
    }

    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        /**
         * Reported when the surroundings turn dark (true) or bright again (false).
         */
        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }
}
