/*
 * Plays the video named by the video_url intent extra with no controls, then moves on when
 * playback ends or the user taps skip. A new SimpleExoPlayer is built in onResume and released in
 * onPause, so mVideoPlayer is non-null only while the screen is resumed and a URL exists.
 * gotoNextActivity opens AdActivateActivity with the QR code URL when one was passed, and
 * QRCodeScanActivity otherwise. It then hands this activity to AppActivityMgr.finishActivity.
 */
package com.torneno.qxh.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.torneno.qxh.AppActivityMgr;
import com.torneno.qxh.R;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;

import me.jessyan.autosize.internal.CustomAdapt;

public class AdVideoActivity extends BaseActivity implements CustomAdapt {
    private final static String TAG = AdVideoActivity.class.getSimpleName();
    @Nullable
    private SimpleExoPlayer mVideoPlayer;
    private PlayerView pvVideo;
    @Nullable
    private String mVideoUrl;
    @Nullable
    private String mMiniProgramQRCodeUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_video_activity);
        AppActivityMgr.getInstance().addActivity(this);
        mVideoUrl = getIntent().getStringExtra("video_url");
        mMiniProgramQRCodeUrl = getIntent().getStringExtra("mini_program_qrcode_url");
        pvVideo = findViewById(R.id.playerView);
        findViewById(R.id.ll_player_ctrl_skip).setOnClickListener(view -> {
            // Disabling the view stops a second tap from launching the next screen twice;
            // releasing first stops playback, and the later onPause then finds mVideoPlayer null
            // and does nothing.
            view.setEnabled(false);
            //Get next page
            release();
            gotoNextActivity();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("test","lyx");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        String test = savedInstanceState.getString("test");
        LogUtils.i(TAG,"test="+test);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //show video
        pvVideo.setVisibility(View.VISIBLE);
        // Because onPause releases the player, returning to this screen starts the video again
        // from the beginning.
        startVideo(mVideoUrl);
    }

    @Override
    protected void onPause() {
        super.onPause();
        release();
    }

    private void startVideo(String url) {
        // With no URL no player is built, so the skip button is the only way to leave this screen.
        if (url == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        MediaSource videoSource = new ProgressiveMediaSource.Factory(
                new DefaultDataSourceFactory(this, Util.getUserAgent(this, TAG))
        ).createMediaSource(uri);
        // A fresh player is created on each call, and the earlier one has already been released in
        // onPause.
        mVideoPlayer = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector());
        mVideoPlayer.addListener(playerEventListener);
        // Setting play-when-ready before prepare makes playback start as soon as enough of the
        // source has buffered.
        mVideoPlayer.setPlayWhenReady(true);
        mVideoPlayer.prepare(videoSource);

        pvVideo.setPlayer(mVideoPlayer);
        //closed controller UI
        pvVideo.setUseController(false);
        pvVideo.hideController();
    }

    private void replay() {
        if(mVideoPlayer==null){
            return;
        }
        mVideoPlayer.seekTo(0);
        mVideoPlayer.setPlayWhenReady(true);
    }

    private void release() {
        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            // Clearing the field lets release be called twice, from the skip handler and from
            // onPause, without releasing the same player again.
            mVideoPlayer = null;
        }
    }

    private Player.EventListener playerEventListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Only STATE_ENDED advances to the next screen; an error is just logged, so the user
            // then has to tap skip.
            if (playbackState == Player.STATE_ENDED) {
                LogUtils.d(TAG, "Complete");
                gotoNextActivity();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            LogUtils.e(TAG, error.getMessage());
        }
    };

    @Override
    public void finish() {
        super.finish();
    }

    private void gotoNextActivity() {
        Intent intent;
        // TextUtils.isEmpty treats null and an empty string alike, so both send the user straight
        // to QRCodeScanActivity.
        if (TextUtils.isEmpty(mMiniProgramQRCodeUrl)) {
            intent = new Intent(this, QRCodeScanActivity.class);
        } else {
            intent = new Intent(this, AdActivateActivity.class);
            intent.putExtra("mini_program_qrcode_url",mMiniProgramQRCodeUrl);
        }
        startActivity(intent);
        // The next screen is started before this activity is passed to
        // AppActivityMgr.finishActivity.
        AppActivityMgr.getInstance().finishActivity(this);
    }

    @Override
    public float getSizeInDp() {
        // Design height in dp, because isBaseOnWidth returns false: 360 in landscape and 640 in
        // portrait, the same values AdActivateActivity uses.
        if(ScreenUtil.isLand(this)){
            return 360;
        }else{
            return 640;
        }
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }
}
