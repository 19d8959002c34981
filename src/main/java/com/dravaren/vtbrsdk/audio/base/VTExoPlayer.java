/*
 * Plays one audio item at a time through an ExoPlayer instance, running every player operation on
 * the Android main thread. init must come first: it builds the player, registers
 * playerEventListener and creates the main-thread handler and data source factory. Until then (and
 * after release) mExoPlayer is null and each operation quietly does nothing. playAudio records the
 * url and hands the item to play, which builds a progressive media source from generateUri's
 * result and prepares it. Player state changes come back through playerEventListener, which
 * reports them to the registered IPlayerListener using the url last passed to playAudio.
 */
package com.dravaren.vtbrsdk.audio.base;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.DefaultMediaSourceEventListener;
import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;

public class VTExoPlayer implements IVTPlayer {
    /**
     * Used as the log tag and as the app name in the user agent that init builds, so a tag of
     * "left" gives "VTExoPlayer-left".
     */
    private String TAG = VTExoPlayer.class.getSimpleName();

    private Context mContext;
    /**
     * Both handlers post to the main looper; only mMainHandler is used to run work, and release
     * sets both to null.
     */
    @Nullable private Handler mAudioHandler, mMainHandler;
    /**
     * Set on the caller's thread in playAudio before the play is posted, so callbacks from the new
     * item already report its url.
     */
    private String mUrl;
    @Nullable private SimpleExoPlayer mExoPlayer;
    private DefaultDataSourceFactory mDefaultDataSourceFactory;
    private MediaSource mMediaSource;
    private IPlayerListener mListener;

    public VTExoPlayer() {
        this(null);
    }

    public VTExoPlayer(String tag) {
        if (null != tag) {
            TAG = TAG + "-" + tag;
        }
    }

    @Override public void init(@NonNull Context context) {
        mContext = context;
        // The player is created on the calling thread, and the listener is attached here so state
        // changes are reported from the first play onward.
        mExoPlayer = ExoPlayerFactory.newSimpleInstance(mContext, new DefaultTrackSelector());
        mExoPlayer.addListener(playerEventListener);
        mAudioHandler = new Handler(Looper.getMainLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
        mDefaultDataSourceFactory = new DefaultDataSourceFactory(mContext, Util.getUserAgent(mContext, TAG));
    }

    @Override public void playAudio(@NonNull AudioItem audioItem) {
        mUrl = audioItem.getUrl();
        // The result is ignored, so a null default is passed and the call never waits for a value.
        runOnMainThread(() -> {
            play(audioItem);
            return null;
        }, null);
    }

    @Override public void pauseAudio() {
        runOnMainThread(() -> {
            if (null != mExoPlayer) {
                mExoPlayer.setPlayWhenReady(false);
            }
            return null;
        }, null);
    }

    @Override public void resumeAudio() {
        runOnMainThread(() -> {
            if (null != mExoPlayer) {
                mExoPlayer.setPlayWhenReady(true);
            }
            return null;
        }, null);
    }

    @Override public void stopAudio() {
        runOnMainThread(() -> {
            if (null != mExoPlayer) {
                // stop(true) also resets the player and drops the prepared source, so resumeAudio
                // cannot continue after this; a new playAudio is needed.
                mExoPlayer.stop(true);
            }
            return null;
        }, null);
    }

    @Override public boolean isPlaying() {
        if (null == mExoPlayer) {
            return false;
        }
        // Passing false instead of null as the default makes runOnMainThread hand back the
        // wrapper's value, not a fixed null, when called off the main thread.
        Boolean result = runOnMainThread(() -> checkPlaying(), false);
        return result != null ? result : false;
    }

    @Override public void setListener(IPlayerListener listener) {
        mListener = listener;
    }

    /**
     * releaseMedia is posted first, and the fields are cleared afterwards on the calling thread.
     * Off the main thread the queued message keeps its own reference to the handler, so the posted
     * release still runs after mMainHandler is set to null. By then mListener is already null, so
     * no callbacks fire.
     */
    @Override public void release() {
        runOnMainThread(() -> {
            releaseMedia();
            return null;
        }, null);
        mContext = null;
        mUrl = null;
        mListener = null;
        mAudioHandler = null;
        mMainHandler = null;
    }

    private void play(AudioItem audioItem) {
        if (null == mExoPlayer) {
            return;
        }

        // If srcType is not 1, 2 or 3, generateUri returns null.
        Uri uri = generateUri(audioItem.getUrl(), audioItem.getSrcType());
        mMediaSource = new ProgressiveMediaSource.Factory(mDefaultDataSourceFactory).createMediaSource(uri);
        // play-when-ready is set before prepare, so playback starts as soon as the source reaches
        // the ready state.
        mExoPlayer.setPlayWhenReady(true);
        if (audioItem.isLoop()) {
            // 循环播放3次
            mExoPlayer.prepare(new LoopingMediaSource(mMediaSource, 3));
        } else {
            mExoPlayer.prepare(mMediaSource);
        }
    }

    private boolean checkPlaying() {
        if (null == mExoPlayer) {
            return false;
        }
        // True only when the player is ready and set to play: during buffering, after a pause or
        // after completion it returns false.
        return mExoPlayer.getPlaybackState() == Player.STATE_READY && mExoPlayer.getPlayWhenReady();
    }

    /**
     * The player can't be reused after release, so it is set to null; later calls then see null
     * and do nothing until init runs again.
     */
    private void releaseMedia() {
        if (null == mExoPlayer) {
            return;
        }

        mExoPlayer.release();
        mExoPlayer = null;
        mMediaSource = null;
        mDefaultDataSourceFactory = null;
    }

    private interface MethodWrapper<T> {
        T invoke();
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * 运行在主线程
     *
     * @param runnable     被运行的方法
     * @param defaultValue 没有主线程Handler时返回的默认值，为null时直接返回null
     */
    @Nullable
    private <T> T runOnMainThread(MethodWrapper<T> runnable, T defaultValue) {
        // On the main thread the call runs at once and its own return value is returned, whatever
        // defaultValue is.
        if (isMainThread()) {
            return runnable.invoke();
        } else {
            // Without a handler (before init or after release) nothing is posted, and defaultValue
            // is returned.
            if (null == mMainHandler) {
                return defaultValue;
            }

            ObjectWrapper<T> result = new ObjectWrapper<>();
            mMainHandler.post(() -> result.set(runnable.invoke()));
            // When defaultValue is null the caller gets null, and the value from the posted call
            // is discarded.
            return defaultValue == null ? null : result.get();
        }
    }

    // ----------------- 工具回调 -----------------//
    @Nullable
    private Uri generateUri(String url, int type) {
        Uri uri = null;
        switch (type) {
            case 1:
                uri = Uri.parse("file:///android_asset/" + url);
                break;
            case 2:
                uri = Uri.fromFile(new File(url));
                break;
            case 3:
                uri = Uri.parse(url);
                break;
            default:
                break;
        }
        return uri;
    }

    private DefaultMediaSourceEventListener defaultMediaSourceEventListener = new DefaultMediaSourceEventListener() {
        @Override public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            super.onMediaPeriodCreated(windowIndex, mediaPeriodId);
        }

        @Override public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            super.onMediaPeriodReleased(windowIndex, mediaPeriodId);
        }

        @Override
        public void onLoadStarted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            super.onLoadStarted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadCompleted(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            super.onLoadCompleted(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadCanceled(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            super.onLoadCanceled(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadError(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.LoadEventInfo loadEventInfo, MediaSourceEventListener.MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
            super.onLoadError(windowIndex, mediaPeriodId, loadEventInfo, mediaLoadData, error, wasCanceled);
        }

        @Override public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
            super.onReadingStarted(windowIndex, mediaPeriodId);
        }

        @Override
        public void onUpstreamDiscarded(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            super.onUpstreamDiscarded(windowIndex, mediaPeriodId, mediaLoadData);
        }

        @Override
        public void onDownstreamFormatChanged(int windowIndex, @Nullable MediaSource.MediaPeriodId mediaPeriodId, MediaSourceEventListener.MediaLoadData mediaLoadData) {
            super.onDownstreamFormatChanged(windowIndex, mediaPeriodId, mediaLoadData);
        }
    };

    //---------------------- Player相关 ----------------------//
    private Player.EventListener playerEventListener = new Player.EventListener() {
        @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // This fires on every change that leaves the player ready and playing, so onPrepared
            // is also reported after resumeAudio and after buffering ends, not only after the
            // first prepare.
            if (playbackState == Player.STATE_READY && playWhenReady) {
                if (null != mListener) {
                    mListener.onPrepared(mUrl);
                }
            }
            // For a looping item this comes only after all three passes have played, and the
            // duration reported is cast from milliseconds to int.
            if (playbackState == Player.STATE_ENDED && playWhenReady) {
                if (null != mListener && null != mExoPlayer) {
                    mListener.onComplete(mUrl, (int) mExoPlayer.getDuration());
                }
            }
        }

        @Override public void onPlayerError(ExoPlaybackException error) {
            if (null != mListener) {
                // The ExoPlaybackException type is passed as the error code, next to the url that
                // was playing.
                mListener.onError(mUrl, error.type, error.getMessage());
            }
        }
    };
}
