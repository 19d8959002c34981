/*
 * Runs a camera screen that decodes a QR code, sends it with the device id to the server, and
 * trades the returned activation code with the SDK for a license. A decode goes from
 * onScanQRCodeSuccess to getQrcode and then to authActivateCode. On success the license is stored
 * and BRMainU3dActivity is started; on failure handleAuthFail picks a sound and a dialog layout by
 * error code. A static MediaPlayer, which playMusic replaces on each call, is shared by all
 * prompts, and mHandler holds the delayed tasks that hide the guide popup and restart scanning.
 * onPause stops the camera and pauses sound, onResume restarts both, and onDestroy clears every
 * pending handler task.
 */
package com.torneno.qxh.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.torneno.qxh.AppActivityMgr;
import com.torneno.qxh.R;
import com.torneno.qxh.net.AppError;
import com.torneno.qxh.net.DataManager;
import com.torneno.qxh.net.SimpleCallback;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.NetworkMonitor;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.utils.SharedPrefsUtil;
import com.torneno.qxh.view.CustomPopupWindow;
import com.torneno.qxh.view.zxing.ZXingView;
import com.torneno.qxh.view.zxing.core.QRCodeView;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.utils.DeviceUtils;
import com.dravaren.vtbrsdk.VTBRConfigure;

import java.io.IOException;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.internal.CustomAdapt;

/**
 * Acts as the scanner's delegate for decode results, camera errors and brightness changes, and as
 * a CustomAdapt so AutoSize scales this screen using getSizeInDp and isBaseOnWidth.
 */
public class QRCodeScanActivity extends BaseActivity implements QRCodeView.Delegate, CustomAdapt {
    private static final String TAG = QRCodeScanActivity.class.getSimpleName();

    //照片二维码识别
    private static final int REQUEST_CODE_CHOOSE_QRCODE_FROM_GALLERY = 666;
    private AlertDialog dialog = null;
    private ZXingView mZXingView;
    private TextView title;
    private TextView warnTv;
    private LinearLayout btnll;
    /**
     * Static, so the player outlives any one instance; playMusic releases the current player
     * before creating the next, so this field holds at most one player at a time.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Set in onPause only when a sound was cut off, and cleared in onResume after the sound is
     * restarted; the isPlaying() method instead asks the player directly.
     */
    private boolean isPlaying = false;
    private Context mContext;
    /**
     * Created in onCreate on the main thread; every delayed task in this screen goes through it,
     * so it must exist before popshow or handleAuthFail post anything.
     */
    private Handler mHandler = null;
    private Runnable mRunnable = null;

    /**
     * 网络异常提示音是否可以播放
     */
    private boolean canActionNetFail = true;

    /**
     * 下引导
     */
    private ImageView guildImg = null;

    /**
     * 引导弹窗
     */
    private CustomPopupWindow mPop = null;

    private Runnable popRunnable = null;

    /**
     * Last activation code handed to the SDK; an equal code is skipped, and a failure resets it to
     * "" so the same code can be tried again.
     */
    private String oldCode;

    /**
     * 是否正在显示引导
     */
    private boolean isShow = false;
    /**
     * 引导显示15秒
     */
    public final static int SCAN_GUILD = 15000;

    /**
     * Starts true so the first onResume starts the scanner; onPause sets it back so each resume
     * restarts scanning exactly once.
     */
    private boolean isStopCamera = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_scan_activity);
        mContext = this;
        if (mPop == null) {
            // Guide popup is 170 x 170 dp and is built once here; it is shown from
            // onAttachedToWindow, after the window exists.
            mPop = new CustomPopupWindow(this, R.layout.qrcode_scan_popwin_guild,
                    ScreenUtil.dip2px(this, 170), ScreenUtil.dip2px(this, 170));
        }
        String qrcodeUrl = getIntent().getStringExtra("mini_program_qrcode_url");
        // Without the mini_program_qrcode_url extra the back row is hidden, though it still gets
        // its click listener below.
        if (TextUtils.isEmpty(qrcodeUrl)) {
            //app扫描二维码
            findViewById(R.id.ll_back).setVisibility(View.GONE);
        }
        hideBottomUIMenu();
        AppActivityMgr.getInstance().addActivity(this);//将此页面加入到任务栈
        mHandler = new Handler();
        initAlert();
        mZXingView = findViewById(R.id.zxingview);
        findViewById(R.id.ll_back).setOnClickListener(v -> finish());
        mZXingView.setDelegate(this);
        mZXingView.getScanBoxView().setOnlyDecodeScanBoxArea(false);
        // valueOf throws IllegalArgumentException if the enum has no constant with this name; the
        // type is set on VTBRConfigure before the SDK manager is initialized.
        UdidType udidType = UdidType.valueOf("DRAVAREN_ID");
        LogUtils.d(TAG, "udidType=" + udidType);
        VTBRConfigure.setUdidType(udidType);
        VTBaseSDKManagerExt.getInstance().initialize(this);
        // The opening prompt depends on connectivity at creation time only.
        if (NetworkMonitor.isNetworkConnected(this)) {
            playMusic("sys_startup_qrcode_scan.mp3", false);
        } else {
            playMusic("sys_network_disconnection.mp3", false);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        popshow();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mPop != null && isShow) {
            mPop.dismissPop();
        }
    }

    private void popshow() {
        // post defers showAtLocation until the container has been laid out in the attached window;
        // isShow is set at once, before the popup is actually visible.
        findViewById(R.id.fl_qrcode_scan_container).post(() -> mPop.showAtLocation(
                (View) findViewById(R.id.fl_qrcode_scan_container), Gravity.BOTTOM | Gravity.RIGHT, 0, 0));
        isShow = true;

        // Dismisses the guide after SCAN_GUILD ms, which is 15000 ms. handleAuthFail calls popshow
        // only while isShow is false, so that path never stacks a second timer on a visible popup.
        popRunnable = () -> {
            mPop.dismissPop();
            isShow = false;

        };
        //定时:
        mHandler.postDelayed(popRunnable, SCAN_GUILD);
    }

    private void translateAnimation(long duration, float toYDelta) {
        TranslateAnimation ta = new TranslateAnimation(0, 0, 0, toYDelta);//平移动画
        ta.setDuration(duration);//动画持续时间
        ta.setFillAfter(true);//动画执行后保持动画后的状态
        guildImg.setAnimation(ta);
        ta.startNow();//立即执行动画
    }

    /**
     * 页面上下控制栏
     */
    @Override
    protected void hideBottomUIMenu() {
        // On API 12–18 the navigation and status bars are hidden until the next touch. On 19 and
        // up, immersive-sticky hides them, and they come back only briefly after a swipe.
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { //lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiOptions;
            uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.e(TAG, "QRCodeScanActivity onStart");
    }

    @Override
    protected void onStop() {
        // Clearing the field does not remove a runnable already posted to mHandler; only the
        // removal in onDestroy does that.
        this.popRunnable = null;
        LogUtils.e(TAG, "QRCodeScanActivity onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the scanner view first; pending handler tasks that call into it are dropped
        // just after.
        mZXingView.onDestroy();
        //activity回收
        if (mHandler != null) {
            // Drops every pending runnable: mRunnable, popRunnable and the canActionNetFail reset.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        try {
            // dialog is nulled afterwards, so any later alertShow or alertDismiss call sees null
            // and does nothing.
            alertDismiss();
            dialog.cancel();
            dialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        LogUtils.e(TAG, "QRCodeScanActivity onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.e(TAG, "QRCodeScanActivity onPause");
        alertDismiss();
        // Camera and scan stop together; isStopCamera lets onResume know it must start them again.
        mZXingView.stopCamera();
        // 关闭扫描框及线
        mZXingView.stopSpot();
        isStopCamera = true;
        // 停止播放声音
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Records that a sound was cut off so onResume can continue it once.
            isPlaying = true;
            mediaPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 开启扫描框及线及扫描
        if (isStopCamera) {
            // startSpot runs on a new background thread, while showScanRect runs here on the main
            // thread.
            new Thread(() -> mZXingView.startSpot()).start();
            mZXingView.showScanRect();
            isStopCamera = false;
        }
        LogUtils.e(TAG, "QRCodeScanActivity onResume");
        // 开始播放声音
        if (mediaPlayer != null && isPlaying) {
            isPlaying = false;
            mediaPlayer.start();
        }
    }

    /**
     * 初始化弹窗 并设置按钮监听
     */
    private void initAlert() {
        // The dialog is built once and reused; each failure case only changes title text and the
        // visibility of the button row and warning.
        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        View view;

        // The layout is inflated with the application context, while the dialog itself is built on
        // this activity.
        view = View.inflate(getApplicationContext(), R.layout.qrcode_scan_dialog_exit, null);
        dialog.setView(view);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        title = view.findViewById(R.id.licensedescrib);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(title, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
        warnTv = view.findViewById(R.id.warn);
        btnll = view.findViewById(R.id.btnll);

        Button btnExit = view.findViewById(R.id.exit);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Exit hands this activity to AppActivityMgr.AppExit; Rescan closes the dialog and
                // restarts scanning.
                AppActivityMgr.getInstance().AppExit(QRCodeScanActivity.this);
            }
        });

        Button btnScan = view.findViewById(R.id.rescan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDismiss();
                mZXingView.startSpot();
            }
        });
    }

    /**
     * 弹出错误提示框
     */
    private void alertShow() {
        // Cancels AutoSize's density adaptation for this activity before the dialog is shown and
        // sized.
        AutoSize.cancelAdapt(this);
        if (dialog != null && !dialog.isShowing()) {
            try {
                // An AlertDialog's context wraps the activity, so its base context is checked;
                // showing on a finishing or destroyed activity is skipped, and a failed cast or
                // show is caught below.
                Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
                if (context instanceof Activity) {
                    if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                        dialog.show();
                        int ScreenWidth = ScreenUtil.getScreenWidth(getApplicationContext());
                        int ScreenHeight = ScreenUtil.getScreenHeight(getApplicationContext());
                        // Width is taken from the shorter screen side, so it is the same in both
                        // orientations.
                        if (ScreenWidth > ScreenHeight) {
                            ScreenWidth = ScreenHeight;
                        }
                        Window window = dialog.getWindow();
                        WindowManager.LayoutParams lp = window.getAttributes();
                        // Integer math divides first: a shorter side of 1085 px gives 1085 / 10 =
                        // 108, then 108 * 8 = 864 px, about 80 %.
                        lp.width = ScreenWidth / 10 * 8;
                        window.setAttributes(lp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 关闭错误提示框
     */
    private void alertDismiss() {
        // Dismiss only while showing; any exception from dismiss is caught, so callers such as
        // onPause never fail here.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.i(TAG, "result:" + result);
        //扫码成功
        mZXingView.stopSpot();
        // Plays the scan sound only when nothing is playing, since playMusic would release and cut
        // off the current sound.
        if (!this.isPlaying()) {
            playMusic("sys_startup_qrcode_scan_ef.mp3", false);
        }
        try {
            // Blocks the calling thread for 500 ms before the connectivity check.
            Thread.sleep(500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //权限验证方式：传参（deviceId、qrcode）
        if (NetworkMonitor.isNetworkConnected(this)) {
            //有网络，走激活码激活
            //获取授权码
            Log.e("1234device", DeviceUtils.getDeviceId(this));
            getQrcode(DeviceUtils.getDeviceId(this), result);
        } else {
            // Offline sound plays only if a player exists and is idle; with no player at all
            // nothing plays.
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                playMusic("sys_network_disconnection.mp3", false);
            }
        }
        mZXingView.startSpot();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * sdk 根据激活码认证
     *
     * @param activeCode
     */
    private void authActivateCode(String activeCode) {
        // Empty codes and a repeat of oldCode are ignored. oldCode is set before the asynchronous
        // SDK call, so the same code arriving while that call is pending is skipped.
        if (!TextUtils.isEmpty(activeCode) && !activeCode.equals(this.oldCode)) {
            this.oldCode = activeCode;
            VTBaseSDKManagerExt vtBaseSDKManager = VTBaseSDKManagerExt.getInstance();
            vtBaseSDKManager.getLicense(activeCode, new QRCodeAuthCallback() {
                @Override
                public void onQRCodeAuthSuccess(String authCode) {
                    //语音播报
                    playMusic("sys_startup_qrcode_succeed.mp3", false);

                    // Success path: hide the scanner, store the auth flag and license, open the
                    // main screen, then ask AppActivityMgr to finish all activities it tracks,
                    // including this one registered in onCreate.
                    mZXingView.stopSpotAndHiddenRect();
                    //SDK认证成功
                    SharedPrefsUtil.setAppAuthFlag(mContext, true);
                    SharedPrefsUtil.setLicense(mContext, authCode);

                    Intent intent = new Intent(QRCodeScanActivity.this, BRMainU3dActivity.class);
                    startActivity(intent);
                    AppActivityMgr.getInstance().finishAllActivity();
                }

                @Override
                public void onQRCodeAuthFail(int code, String errMsg) {
                    LogUtils.e(TAG, "code=" + code + ", errMsg=" + errMsg);
                    // Clearing oldCode lets a rescan of the same code reach the SDK again.
                    oldCode = "";
                    handleAuthFail(code, errMsg);
                }
            });
        }
    }

    /**
     * 二维码认证
     */
    private void getQrcode(String deviceId, String qrcode) {
        // The request is passed to addToCompositeDisposable. The server's data string is treated
        // as the activation code, and a failure only shows a toast with the error detail.
        addToCompositeDisposable(startNetwork(DataManager.getInstance().getQrCode(deviceId, qrcode),
                new SimpleCallback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        authActivateCode(data);
                    }

                    @Override
                    public void onFailure(AppError error, String message) {
                        showTaost(error.getDetailMessage());
                    }
                }));
    }

    /**
     * 处理认证失败,播放错误信息
     *
     * @param errorCode
     * @param errMsg
     */
    private void handleAuthFail(int errorCode, String errMsg) {
        // View changes are wrapped in runOnUiThread so they run on the main thread whatever thread
        // the SDK callback uses; sounds are started directly.
        switch (errorCode) {
            // 70001: dialog with no buttons and no warning, closed after 4000 ms when scanning
            // restarts with the rect shown; the guide popup is reshown if it was hidden.
            case 70001:
                //请检查授权码是否正确
                //语音播报
                playMusic("sys_startup_qrcode_invalid.mp3", false);
                runOnUiThread(() -> {
                    title.setText(getResources().getString(R.string.license_invalid));
                    btnll.setVisibility(View.GONE);
                    warnTv.setVisibility(View.GONE);
                    alertShow();
                    //收到请检查授权码是否正确
                    if (isShow == false) {
                        popshow();
                    }
                    // Only the newest mRunnable is kept in the field. An earlier pending runnable
                    // that is overwritten here can still run until onDestroy drops them all.
                    mRunnable = () -> {
                        alertDismiss();
                        try {
                            Log.e(TAG, "invalid startSpot");
                            mZXingView.startSpotAndShowRect();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    };
                    mHandler.postDelayed(mRunnable, 4000);
                });
                break;
            // 70003: the literal two-character sequence backslash-n in the string resource is
            // turned into a real line break; the buttons show and the dialog stays until Exit or
            // Rescan.
            case 70003:
                //授权码失败
                //语音播报
                playMusic("sys_startup_qrcode_false.mp3", false);
                runOnUiThread(() -> {
                    String str = getResources().getString(R.string.license_failed);
                    title.setText(str.replace("\\n", "\n"));
                    btnll.setVisibility(View.VISIBLE);
                    warnTv.setVisibility(View.GONE);
                    alertShow();
                });
                break;
            // 70002: like 70003, but the warning text is shown as well.
            case 70002:
                //授权码限制 授权码是否已经使用
                //语音播报
                playMusic("sys_startup_qrcode_limit.mp3", false);
                runOnUiThread(() -> {
                    title.setText(getResources().getString(R.string.license_limit));
                    btnll.setVisibility(View.VISIBLE);
                    warnTv.setVisibility(View.VISIBLE);
                    alertShow();
                });
                break;
            // Any other code shows no dialog and restarts scanning after 500 ms. The sound is
            // throttled to once per 6000 ms: failures at 0 s and 3 s play once, and one at 7 s
            // plays again.
            default:
                //网络异常的情况
                if (canActionNetFail) {
                    playMusic("sys_network_notdata.mp3", false);
                    canActionNetFail = false;
                    mHandler.postDelayed(() -> canActionNetFail = true, 6000);
                }
                runOnUiThread(() -> {
                    mRunnable = () -> {
                        alertDismiss();
                        mZXingView.startSpotAndShowRect();
                    };
                    mHandler.postDelayed(mRunnable, 500);
                });
                break;
        }
    }

    /**
     * 播放音乐
     *
     * @param music   音乐名称或地址
     * @param isLocal 是否是本地
     */
    private void playMusic(String music, boolean isLocal) {
        AssetManager assetManager = getAssets();
        //初始化一个播放器
        releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        try {
            // music is an asset path; if it cannot be opened the IOException is only printed and
            // the new, unprepared player stays in the field.
            AssetFileDescriptor fileDescriptor = assetManager.openFd(music);
            mediaPlayer.reset();
            //设置资源
            mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // The descriptor may be closed once setDataSource has returned.
            fileDescriptor.close();
            // prepare is synchronous and blocks until the player is ready, then playback starts at
            // once.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 音乐是否播放
     */
    private boolean isPlaying() {
        // An IllegalStateException from a player in a bad state is reported as not playing, so
        // callers treat it as idle.
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * 释放MediaPlayer
     */

    private void releaseMediaPlayer() {
        // Only IllegalStateException is caught; the field is nulled only after release succeeds.
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                // 释放MediaPlayer
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            LogUtils.w(TAG, "<releaseMediaPlayer> exception:" + e);
        }
    }

    /**
     * 环境亮度变化时更新扫描框提示文字
     *
     * @param isDark 环境是否过暗
     */
    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // Adds the dark-light hint once when dark and cuts the text at its first occurrence when
        // light again, e.g. "Scan" becomes "Scan" plus the hint, then back to "Scan".
        String tipText = mZXingView.getScanBoxView().getTipText();
        String ambientBrightnessTip = "\n环境过暗，请打开闪光灯";
        if (isDark) {
            if (!tipText.contains(ambientBrightnessTip)) {
                mZXingView.getScanBoxView().setTipText(tipText + ambientBrightnessTip);
            }
        } else {
            if (tipText.contains(ambientBrightnessTip)) {
                tipText = tipText.substring(0, tipText.indexOf(ambientBrightnessTip));
                mZXingView.getScanBoxView().setTipText(tipText);
            }
        }
    }

    /**
     * 二维码打开相机失败
     */
    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }

    @Override
    public float getSizeInDp() {
        // Design size in dp: 360 in landscape, 640 in portrait. isBaseOnWidth returns false, so
        // AutoSize scales against screen height.
        if (ScreenUtil.isLand(this)) {
            return 360;
        } else {
            return 640;
        }
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }

}
