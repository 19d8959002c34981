/*
 * Shows a splash image, obtains camera, storage and phone-state permissions through
 * SplashActivityPermissionsDispatcher, and then opens the next screen. onCreateAction picks the
 * target: QRCodeScanActivity when the device still needs authorization, BRMainU3dActivity otherwise.
 * enterApp can be called both at once and after DELAY_SPLASH, but it starts the target only when
 * mSplashTimeEnd is set and mIntent exists. In the authorization case it also waits for
 * mGetConfigComplete. A missing permission leads to a single non-cancelable dialog whose button
 * closes the splash.
 */
package com.torneno.qxh.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.torneno.qxh.AppActivityMgr;
import com.torneno.qxh.R;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.SharedPrefsUtil;
import com.dravaren.basesdk.service.basecloud.entity.CommonConfigEntity;

import me.jessyan.autosize.AutoSize;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class SplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";
    private static final int DELAY_SPLASH = 1000;
    private ImageView ivSp;

    private Intent mIntent;
    private boolean mPermissionsAllowed;
    private boolean mDenyDialogHasShow;
    private boolean mGetConfigComplete;
    private boolean mSplashTimeEnd;
    private Handler mHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideBottomUIMenu();
        Intent intent = getIntent();
        // When an existing task is brought to the front, this new instance finishes at once, so
        // the running screens are kept and no second splash runs.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        ivSp = findViewById(R.id.iv_sp);

        Glide.with(this).load(R.mipmap.unity_static_splash).into(ivSp);

        // Registered with AppActivityMgr so that enterApp can finish it through the manager.
        AppActivityMgr.getInstance().addActivity(this);

        mHandler = new Handler();
        mPermissionsAllowed = false;
        mDenyDialogHasShow = false;
        // Runs onCreateAction directly if all four permissions are held; otherwise it requests
        // them, and the answer comes back through onRequestPermissionsResult.
        SplashActivityPermissionsDispatcher.onCreateActionWithPermissionCheck(this);
    }

    @Override
    protected void onDestroy() {
        // A splash closed within the delay starts no next screen.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("NeedOnRequestPermissionsResult")
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to the dispatcher, which calls onCreateAction,
        // onPermissionDenied or onPermissionNeverAskAgain.
        SplashActivityPermissionsDispatcher
                .onRequestPermissionsResult(SplashActivity.this, requestCode, grantResults);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    void onCreateAction() {
        // Reached only after every requested permission is granted.
        mPermissionsAllowed = true;
        LogUtils.d(TAG, "<onCreateAction> mPermissionsAllowed=" + mPermissionsAllowed);
        LogUtils.d(TAG, "check=" + (Build.VERSION.SDK_INT < Build.VERSION_CODES.M));
        // Below Android M there are no runtime grants, so the camera is probed by opening it; from
        // M on, the grant already covers it.
        boolean checkCamPermission = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? isHaveCameraPermission() : true);
        LogUtils.d(TAG, "<onCreateAction> checkCamPermission=" + checkCamPermission);
        if (mPermissionsAllowed && checkCamPermission) {
            LogUtils.w(TAG, "Enter application");
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraDir = info.orientation;
            //检查设备是否需要授权
            if (checkDeviceNeedAuth()) {
                // In this branch enterApp returns at once because mSplashTimeEnd is still false;
                // setting mGetConfigComplete next lets the delayed call go through.
                mIntent = new Intent(SplashActivity.this, QRCodeScanActivity.class);
                enterApp();
                mGetConfigComplete = true;
            } else {
                mIntent = new Intent(SplashActivity.this, BRMainU3dActivity.class);
            }

            // After 1000 ms this marks the splash as done and calls enterApp, which now starts
            // mIntent.
            mHandler.postDelayed(() -> {
                mSplashTimeEnd = true;
                enterApp();
            }, DELAY_SPLASH);
        } else {
            LogUtils.e(TAG, "Permissions isn't granted");
            showPermissionErrorDialog();
        }

    }

    /**
     * Picks a screen from a config entity. With no entity or no URLs it picks QRCodeScanActivity;
     * with an image URL only, AdActivateActivity with that URL; with any video URL,
     * AdVideoActivity carrying whichever URLs are present. For example, an empty image URL with a
     * video URL gives AdVideoActivity with only video_url.
     */
    private void initAuthIntent(CommonConfigEntity entity) {
        if (entity == null || (TextUtils.isEmpty(entity.getImageURL()) && TextUtils.isEmpty(entity.getVideoURL()))) {
            mIntent = new Intent(SplashActivity.this, QRCodeScanActivity.class);
        } else if (!TextUtils.isEmpty(entity.getImageURL()) && TextUtils.isEmpty(entity.getVideoURL())) {
            mIntent = new Intent(SplashActivity.this, AdActivateActivity.class);
            mIntent.putExtra("mini_program_qrcode_url", entity.getImageURL());
        } else {
            mIntent = new Intent(SplashActivity.this, AdVideoActivity.class);
            if (!TextUtils.isEmpty(entity.getImageURL()))
                mIntent.putExtra("mini_program_qrcode_url", entity.getImageURL());
            if (!TextUtils.isEmpty(entity.getVideoURL()))
                mIntent.putExtra("video_url", entity.getVideoURL());
        }
    }

    private boolean checkDeviceNeedAuth() {
        // True when the stored auth flag is false or no license is stored.
        return !SharedPrefsUtil.getAppAuthFlag(this) || TextUtils.isEmpty(SharedPrefsUtil.getLicense(this));
    }

    private void enterApp() {
        // Both callers pass through here; nothing happens until the splash delay has ended and a
        // target intent exists.
        if (mSplashTimeEnd == false || mIntent == null)
            return;
        if (checkDeviceNeedAuth()) {//需要授权时，须等配置完成
            if (mGetConfigComplete) {
                startActivity(mIntent);
                // Finishing through the manager also removes this screen from its list.
                AppActivityMgr.getInstance().finishActivity(this);
            }
        } else {
            startActivity(mIntent);
            AppActivityMgr.getInstance().finishActivity(this);
        }
    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    void onPermissionDenied() {
        LogUtils.e(TAG, "<onPermissionDenied> mPermissionsAllowed=" + mPermissionsAllowed);
        showPermissionErrorDialog();
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    void onPermissionNeverAskAgain() {
        LogUtils.e(TAG, "<onPermissionNeverAskAgain> mPermissionsAllowed=" + mPermissionsAllowed);
        showPermissionErrorDialog();
    }

    private void showPermissionErrorDialog() {
        // Returns at once when mDenyDialogHasShow is set.
        if (mDenyDialogHasShow) {
            LogUtils.w(TAG, "<showPermissionErrorDialog> dialog has been showed");
            return;
        }

        // Restores the default density so the system dialog is not scaled by AutoSize.
        AutoSize.cancelAdapt(this);
        new AlertDialog.Builder(SplashActivity.this)
                .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        SplashActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .setTitle("Warning")
                .setMessage("请确认权限是否全部打开")
                .show();
    }

    /**
     * Opens the default camera, falls back to camera 0 when open() returns null, then reads and
     * writes its parameters and releases it, also when they throw. Any exception, such as refused
     * access or a null camera, yields false.
     */
    public static boolean isHaveCameraPermission() {
        boolean permissionOpen = false;
        Camera camera = null;
        try {
            camera = Camera.open();
            if (camera == null) {
                camera = Camera.open(0);
            }
            Camera.Parameters mParameters = camera.getParameters();
            camera.setParameters(mParameters);
            camera.release();
            permissionOpen = true;
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
            }
            permissionOpen = false;
        }
        return permissionOpen;
    }
}
