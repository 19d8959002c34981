/*
 * Feedback screen that shows a live camera preview and, on a tap of the photo button, turns one
 * preview frame into a JPEG and uploads it through VTBaseSDKManagerExt.userFeedback. onCreate
 * reads an optional camera id and size from the intent, registers a network monitor whose
 * callbacks set isNetAvailable, and starts the preview once camera permission is held. Upload
 * results appear in a tip view that ToastHandler hides after 2 seconds; the same handler finishes
 * the activity after a cancel tap. The preview is stopped on pause and started again on resume,
 * the camera is released in finish and the network monitor is unregistered at destroy.
 */
package com.torneno.qxh.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.torneno.qxh.R;
import com.torneno.qxh.audiotips.ClickAudioListener;
import com.torneno.qxh.preview.CameraSurfaceView;
import com.torneno.qxh.utils.CameraUtils;
import com.torneno.qxh.utils.NetworkMonitor;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.common.DeviceConfig;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class FeedBackActivity extends BaseActivity implements Camera.PreviewCallback, NetworkMonitor.INetworkStateCallback {
    public static final String TAG = "FeedBackActivity";
    public static final String INTENT_KEY_CAMERA_ID = "INTENT_KEY_CAMERA_ID";
    public static final String INTENT_KEY_CAMERA_WIDTH = "INTENT_KEY_CAMERA_WIDTH";
    public static final String INTENT_KEY_CAMERA_HEIGHT = "INTENT_KEY_CAMERA_HEIGHT";
    private static final int HANDLER_MESSAGE_AUDIO = 1;
    public static final int HANDLER_MESSAGE_TOAST = 3;

    public static final int REQUEST_CAMERA = 2;

    private FrameLayout fitCameraFrameLayout;
    private CameraSurfaceView cameraSurfaceView;

    private TextView tvPhotoFeedback, tvCancel;
    private TextView tvSuccessTip;
    private boolean isRequestCamera = false;
    private boolean isHandleUpload;
    private int mCameraId, mCameraWidth, mCameraHeight;
    private boolean isNetAvailable;
    private NetworkMonitor networkMonitor;
    /**
     * Static, so the time of the last successful upload is shared by every instance of this
     * activity and outlives each one; ToastHandler reads it to decide whether to hide the tip.
     */
    private static long lastSuccessTime;
    private ToastHandler toastHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);
        setUp();
        init();
        hideBottomUIMenu();
        initView();

    }

    private void setUp() {
        if (getIntent() != null) {
            // -1 marks a missing extra; if any of the three is missing, initCamera falls back to
            // DeviceConfig's camera id and preview size.
            mCameraId = getIntent().getIntExtra(INTENT_KEY_CAMERA_ID, -1);
            mCameraWidth = getIntent().getIntExtra(INTENT_KEY_CAMERA_WIDTH, -1);
            mCameraHeight = getIntent().getIntExtra(INTENT_KEY_CAMERA_HEIGHT, -1);
        }
    }

    private void init() {
        networkMonitor = new NetworkMonitor(this);
        networkMonitor.registerNetMonitor(this);
        toastHandler = new ToastHandler(this);
        VTBaseSDKManagerExt.getInstance().initialize(this);
        // Only the camera permission is checked here. The request also asks for storage, but
        // onRequestPermissionsResult looks only at the first result, which is the camera.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            //已有权限
            initCamera();
            isRequestCamera = true;
        } else {
            //申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes the next onResume restart the preview.
        isRequestCamera = true;
    }

    private void initCamera() {
        fitCameraFrameLayout = findViewById(R.id.fl_preview_container);
        if (mCameraId != -1 && mCameraWidth != -1 && mCameraHeight != -1) {
            cameraSurfaceView = new CameraSurfaceView(this, mCameraId, mCameraWidth, mCameraHeight);
        } else {
            cameraSurfaceView = new CameraSurfaceView(this, DeviceConfig.getCameraId(), DeviceConfig.getPreviewWidth(), DeviceConfig.getPreviewHeight());//默认摄像头宽高
        }
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        fitCameraFrameLayout.addView(cameraSurfaceView,layoutParams);
        CameraUtils.startPreview();
    }

    private void initView() {
        tvPhotoFeedback = findViewById(R.id.tv_photo_feedback);
        tvCancel = findViewById(R.id.tv_cancel_feedback);
        tvCancel.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                // Finishing is posted through ToastHandler with a 200 ms delay instead of
                // happening inside the click.
                if (toastHandler != null) {
                    toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_AUDIO, 200);
                }
            }
        });
        tvPhotoFeedback.setOnClickListener(new ClickAudioListener() {
            @Override
            public void click(View v) {
                uploadPhoto();
            }
        });
        tvSuccessTip = findViewById(R.id.tv_success_tip);
    }


    /**
     * The activity is passed to CameraUtils.takePicture; because it implements
     * Camera.PreviewCallback, the conversion and upload happen in onPreviewFrame.
     */
    private void uploadPhoto() {
        CameraUtils.takePicture(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview restarts here once isRequestCamera was set by the camera start, a permission
        // grant or onNewIntent, since onPause stops it on every pause.
        if (isRequestCamera) {
            CameraUtils.startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        CameraUtils.stopPreview();
    }

    @Override
    public void finish() {
        super.finish();
        CameraUtils.releaseCamera();
        if (toastHandler != null) {
            toastHandler.removeCallbacksAndMessages(null);
            toastHandler = null;
        }
    }

    @Override
    protected void onDestroy() {
        networkMonitor.unregisterNetMonitor();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // Only the first result, the camera permission, decides; a denial leaves the screen
            // without a preview.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //允许
                initCamera();
                isRequestCamera = true;
            }
        }

    }

    /**
     * CameraUtils.takePicture is called with null before the frame is converted, and the JPEG
     * bytes then go to userFeedbackUpload.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        //直接拍照
        CameraUtils.takePicture(null);
        //获取预览图片
        Camera.Size size = camera.getParameters().getPreviewSize();
        YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
        // The frame is read as NV21 at the camera's preview size and compressed whole, at
        // quality 100, into an in-memory JPEG.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, baos);//转换
        byte[] photoByes = baos.toByteArray();
        userFeedbackUpload(photoByes);
    }

    private void userFeedbackUpload(byte[] photoByes) {
        // isNetAvailable starts false and becomes true only when NetworkMonitor calls onAvailable;
        // until then, every attempt shows the failure tip without uploading.
        if (!isNetAvailable) {
            tvSuccessTip.setVisibility(View.VISIBLE);
            tvSuccessTip.setText(getString(R.string.feedback_failure_tip));
            if (toastHandler != null) {
                toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST, 2000);
            }
            return;
        }
        // Only one upload runs at a time: a frame that arrives while an upload is pending is
        // dropped, and both SDK callbacks clear the flag.
        if (!isHandleUpload) {
            isHandleUpload = true;
            VTBaseSDKManagerExt.getInstance().userFeedback(photoByes, new FeedbackCallback() {
                @Override
                public void onFeedbackSuccess() {
                    isHandleUpload = false;
                    // Recorded before the hide message is posted, so that message, handled at
                    // least 2000 ms later, passes the elapsed-time check and hides the tip.
                    lastSuccessTime = System.currentTimeMillis();
                    tvSuccessTip.setVisibility(View.VISIBLE);
                    tvSuccessTip.setText(getString(R.string.feedback_success_tip));
                    if (toastHandler != null) {
                        toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST, 2000);
                    }
                }

                @Override
                public void onFeedbackFail(int code, String errMsg) {
                    isHandleUpload = false;
                    // lastSuccessTime is not updated on failure, so the failure tip hides on
                    // schedule unless a success happened within the last 2 s.
                    tvSuccessTip.setText(getString(R.string.feedback_failure_tip));
                    tvSuccessTip.setVisibility(View.VISIBLE);
                    if (toastHandler != null) {
                        toastHandler.sendEmptyMessageDelayed(HANDLER_MESSAGE_TOAST, 2000);
                    }
                }
            });
        }
    }

    @Override
    public void onAvailable() {
        isNetAvailable = true;
    }

    @Override
    public void onDisconnect() {
        isNetAvailable = false;
    }

    public class ToastHandler extends Handler {
        private WeakReference<Activity> weakReference;

        public ToastHandler(Activity activity) {
            this.weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (weakReference.get() == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_MESSAGE_AUDIO:
                    // finish also releases the camera and drops this handler.
                    finish();
                    break;

                case HANDLER_MESSAGE_TOAST:
                    // Example: a success at t=0 posts a hide for t=2000. If another success lands
                    // at t=1500, the first message sees 500 ms and keeps the tip, and the second
                    // message, at t=3500, hides it. Before any success, lastSuccessTime is 0, so
                    // the check always passes.
                    if (System.currentTimeMillis() - lastSuccessTime >= 2000) {
                        tvSuccessTip.setVisibility(View.GONE);
                    }
                    break;
            }

        }
    }


}
