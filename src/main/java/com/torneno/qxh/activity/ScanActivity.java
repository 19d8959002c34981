/*
 * Runs a camera scan screen that decodes a code, plays a sound cue, and hands the decoded text to
 * the bookSaveReason call of VTBaseSDKManagerExt when the network is up. The camera and spotting
 * start in onResume and stop in onPause, and isStopCamera records which of the two ran last so
 * that onResume only restarts after a pause. Each request ends in a result dialog marked success
 * or failure, and DelayHandler later dismisses it and finishes the activity. oldIsbn holds the
 * last submitted text so that repeated decodes of one code send a single request.
 */
package com.torneno.qxh.activity;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.torneno.qxh.R;
import com.torneno.qxh.fragment.dialog.ScanResultDialogFragment;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.NetworkMonitor;
import com.torneno.qxh.utils.ScreenUtil;
import com.torneno.qxh.view.zxing.ZXingView;
import com.torneno.qxh.view.zxing.core.QRCodeView;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.service.basecloud.callback.BookSaveReasonCallback;
import com.dravaren.basesdk.service.basecloud.entity.BookSaveReasonEntity;

import java.io.IOException;
import java.lang.ref.WeakReference;

import me.jessyan.autosize.internal.CustomAdapt;

public class ScanActivity extends BaseActivity implements QRCodeView.Delegate,CustomAdapt {

    private ZXingView mZXingView;
    /**
     * Last text sent to the SDK; scanIsbn skips a result equal to it, and the failure callback
     * clears it so the same code can be tried again.
     */
    private String oldIsbn;
    private TextView tvQrcode;
    /**
     * Milliseconds the result dialog stays up before dismissDialog closes it and the activity.
     */
    private static final int DELAY_TIME = 2000;
    /**
     * Message what-code that DelayHandler turns into a dismissDialog call.
     */
    private static final int HANDLER_DELAY_DISMISS = 1;
    private ImageView ivBack;
    private ScanResultDialogFragment scanResultDialogFragment;
    private DelayHandler delayHandler;
    /**
     * True while the camera is stopped; it starts true so the first onResume opens the camera, and
     * onPause sets it back.
     */
    private boolean isStopCamera=true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_isbn);
        hideBottomUIMenu();
        initView();
        init();
    }

    private void initView(){
        ivBack = findViewById(R.id.iv_back);
        //返回
        ivBack.setOnClickListener((v)->{
            finish();
        });
        tvQrcode = findViewById(R.id.tv_qr_code);
        tvQrcode.setOnClickListener((v)-> {
            finish();
        });
        mZXingView = findViewById(R.id.zxingview);
        mZXingView.changeToScanQRCodeStyle();
    }

    private void init() {

        mZXingView.setDelegate(this);
        // Decoding covers the whole preview frame, not only the area inside the scan box.
        mZXingView.getScanBoxView().setOnlyDecodeScanBoxArea(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations closes the screen with no transition.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isStopCamera){
            // startSpot runs on a new thread so opening the camera does not hold up onResume,
            // while showScanRect runs at once on the UI thread.
            new Thread(() -> {mZXingView.startSpot();}).start();
            mZXingView.showScanRect();
            isStopCamera=false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground; isStopCamera then lets
        // the next onResume reopen it.
        mZXingView.stopCamera();
        mZXingView.stopSpot();
        isStopCamera=true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mZXingView.onDestroy();
        // A result's pending close is dropped with the screen, and so is the player.
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
        releaseMediaPlayer();
    }

    /**
     * Static, so one player is shared by all instances; playMusic always releases the previous
     * player before it creates a new one, and onDestroy releases the last one.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Assets live inside the package file, so the sound is read through a descriptor with its
     * start offset and length. An IOException is only printed, and the new player then stays
     * unprepared but is still held in mediaPlayer.
     */
    private void playMusic(String filename, boolean isLoop) {
        AssetManager am = this.getAssets();
        AssetFileDescriptor afd;
        releaseMediaPlayer();
        mediaPlayer = new MediaPlayer();
        try {
            afd = am.openFd(filename);
            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when there is no player, or when the player throws IllegalStateException
     * because of its state.
     */
    private boolean isPlaying(){
        if (mediaPlayer != null){
            try {
                return mediaPlayer.isPlaying();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stops the player if it is playing, releases it and clears the field; if
     * IllegalStateException is thrown, it is logged and the field keeps its old player.
     */
    private void releaseMediaPlayer(){
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            LogUtils.w(TAG,"<releaseMediaPlayer> exception:"+e);
        }
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.i(TAG, "result:" + result);

        mZXingView.stopSpot();
        if (!(isPlaying()))
            playMusic("sys_startup_qrcode_scan_ef.mp3",false);
        try {
            Thread.sleep(500);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (NetworkMonitor.isNetworkConnected(this)) {
            // 扫描二维码/条形码
            scanIsbn(result);
        } else {
            // The network sound plays only when a player exists and is idle, so it is skipped
            // while the scan cue is still running.
            if (mediaPlayer != null && !mediaPlayer.isPlaying())
                playMusic("sys_network_disconnection.mp3", false);
            // Resumes spotting and the scan box so the user can scan again.
            mZXingView.startSpotAndShowRect();
        }
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
        // 这里是通过修改提示文案来展示环境是否过暗的状态，接入方也可以根据 isDark 的值来实现其他交互效果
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

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e(TAG, "打开相机出错");
    }

    /**
     * Empty text and text equal to oldIsbn are ignored, so repeated frames of one code send one
     * request; the callback then shows the dialog with true or false.
     */
    private void scanIsbn(final String newIsbn) {
        if (TextUtils.isEmpty(newIsbn))
            return;
        if(newIsbn.equals(oldIsbn)){
            return;
        }
        oldIsbn=newIsbn;

        VTBaseSDKManagerExt.getInstance().bookSaveReason(newIsbn, "", new BookSaveReasonCallback() {
            @Override
            public void onBookSaveReasonSuccess(BookSaveReasonEntity bookSaveReasonEntity) {
                showResultDialog(true);
            }

            @Override
            public void onBookSaveReasonFailure(int code, String msg) {
                LogUtils.d(TAG, "code:" + code + " msg:" + msg);
                // Clearing it lets a retry of the same code reach the SDK after a failure.
                oldIsbn="";
                showResultDialog(false);
            }
        });
    }

    @Override
    public float getSizeInDp() {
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

    private void showResultDialog(boolean result){
        // Reuses a dialog already attached under its class-name tag and shows it only when it is
        // not added, so a second result does not stack another dialog.
        scanResultDialogFragment= (ScanResultDialogFragment) getSupportFragmentManager().findFragmentByTag(ScanResultDialogFragment.class.getSimpleName());

        if(scanResultDialogFragment==null){
            scanResultDialogFragment=new ScanResultDialogFragment();
        }
        if(!scanResultDialogFragment.isAdded()){
            scanResultDialogFragment.show(getSupportFragmentManager(),ScanResultDialogFragment.class.getSimpleName(),
                    result);
        }
        if (delayHandler == null) {
            delayHandler = new DelayHandler(this);
        }
        // Each call queues a dismiss message; 2000 ms later dismissDialog closes the dialog and
        // finishes the activity.
        delayHandler.sendEmptyMessageDelayed(HANDLER_DELAY_DISMISS,DELAY_TIME);
    }


    //延迟显示handler
    private class DelayHandler extends Handler {
        /**
         * Holds the activity weakly; handleMessage acts only while it is still reachable and then
         * calls the outer dismissDialog.
         */
        private WeakReference<Activity> weakReference;

        public DelayHandler(Activity activity) {
            weakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (weakReference.get() != null) {
                //判断消息id
                switch (msg.what) {
                    case HANDLER_DELAY_DISMISS:
                        dismissDialog();
                        break;
                }
            }
        }
    }

    private void dismissDialog(){
        if(scanResultDialogFragment!=null){
            scanResultDialogFragment.dismiss();
        }

        // Finishing follows every dismiss, so each scan result ends the screen.
        finish();
    }
}
