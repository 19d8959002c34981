package com.dravaren.vtbrsdk.audio.base;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.dravaren.vtbrsdk.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plays audio with Android MediaPlayer, keeping all player work in order on one HandlerThread.
 * Call init before anything else: every method then posts to mAudioHandler without checking it for
 * null. playAudio cancels pending work, queues a stop of the current player, and then queues play,
 * which builds, prepares and starts a new MediaPlayer. Old players go to releaseMediaPlayer, which
 * releases them on a single-thread executor. mState is set by the posted tasks and the MediaPlayer
 * callbacks, and isPlaying reads only that field.
 */
@Deprecated
public class VTMediaPlayer implements IVTPlayer, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {
    private static final String TAG = "VTMediaPlayer";

    // ----------------- 成员变量 -----------------//
    private Context mContext;
    /**
     * Tied to mHandlerThread's looper, so posted stop, play, pause and resume tasks run one at a
     * time in the order they were posted.
     */
    private Handler mAudioHandler;
    private String mUrl;
    private HandlerThread mHandlerThread;
    /**
     * One worker thread, so MediaPlayer releases run one after another in submission order, away
     * from the handler thread.
     */
    private ExecutorService mCachedThreadPool;
    private AssetManager mAssertMgr;
    private IPlayerListener mListener;
    // 媒体播放器
    private MediaPlayer mMediaPlayer;
    /**
     * Tracks the player's state instead of querying MediaPlayer. isPlaying reports true only while
     * this is PLAYING.
     */
    private PlayerState mState;

    @Override public void init(Context context) {
        mContext = context;
        mAssertMgr = mContext.getAssets();
        mCachedThreadPool = Executors.newSingleThreadExecutor();
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mAudioHandler = new Handler(mHandlerThread.getLooper());
    }

    @Override public synchronized void playAudio(@NonNull AudioItem audioItem) {
        String url = audioItem.getUrl();
        // A null or empty url is reported as ERROR_URL_INVALID, and the current playback is left
        // running.
        if (TextUtils.isEmpty(url)) {
            if (null != mListener) {
                mListener.onError(url, ERROR_URL_INVALID, "url is invalid");
            }
            return;
        }
        // stopAudio only posts the stop, so play is posted after it: the old player is stopped
        // and released before the new one is made, and the blocking prepare stays off the
        // caller's thread.
        stopAudio();

        LogUtils.d(TAG, "stop finish");
        mAudioHandler.post(() -> play(audioItem));
    }


    @Override public synchronized void pauseAudio() {
        mAudioHandler.post(() -> {
            // The isPlaying check reads mState, so only a player that play or resume marked
            // PLAYING gets paused.
            if (null == mMediaPlayer || !isPlaying()) {
                return;
            }
            mMediaPlayer.pause();
            mState = PlayerState.PAUSED;
        });
    }

    @Override public synchronized void resumeAudio() {
        mAudioHandler.post(() -> {
            // Resumes only from PAUSED, so a stopped, completed or failed player is not restarted
            // here.
            if (mState != PlayerState.PAUSED) {
                return;
            }
            if (null == mMediaPlayer || mMediaPlayer.isPlaying()) {
                return;
            }
            mMediaPlayer.start();
            mState = PlayerState.PLAYING;
        });
    }

    @Override public synchronized void stopAudio() {
        // Drops every task still queued, including an older play, pause or resume, before the stop
        // is posted.
        mAudioHandler.removeCallbacksAndMessages(null);
        mAudioHandler.post(() -> {
            if (null == mMediaPlayer) {
                return;
            }

            // The catch lets mState and the release below run even if the player rejects the stop
            // in its current state.
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
            } catch (IllegalStateException e) {

            }
            mState = PlayerState.STOPPED;
            releaseMediaPlayer(mMediaPlayer);
        });
    }

    /**
     * Because this reads mState, it stays true from start until pause, stop, completion or error
     * moves the state on.
     */
    @Override public synchronized boolean isPlaying() {
        return mState == PlayerState.PLAYING;
    }

    @Override public void setListener(IPlayerListener listener) {
        mListener = listener;
    }

    /**
     * The queued stop runs before the thread quits, and the thread pool is shut down after it, so
     * the player is stopped and its release task still runs.
     */
    @Override public void release() {
        mAssertMgr = null;
        stopAudio();
        mAudioHandler.post(mCachedThreadPool::shutdown);
        mAudioHandler = null;
        mHandlerThread.quitSafely();
        mHandlerThread = null;
    }

    // ----------------- 播放相关 -----------------//
    private void play(AudioItem audioItem) {
        // A new MediaPlayer is made for every item; the previous one was handed to
        // releaseMediaPlayer by the stop queued before this task.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);

        mUrl = audioItem.getUrl();
        LogUtils.d(TAG, "init finish");
        // 重置
        mMediaPlayer.reset();
        mState = PlayerState.IDLE;
        try {
            // Source type 1 is an asset, opened by descriptor with its start offset and length.
            // Any other type passes url straight to setDataSource as a path or URI string.
            if (audioItem.getSrcType() == 1) {
                if (null == mAssertMgr) {
                    // mAssertMgr is null after release, so a play still queued then leaves the new
                    // player in IDLE without a callback.
                    return;
                }
                AssetFileDescriptor fileDescriptor = mAssertMgr.openFd(audioItem.getUrl());
                // 设置音源
                mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                // MediaPlayer allows the descriptor to be closed once setDataSource returns.
                fileDescriptor.close();
            } else {
                mMediaPlayer.setDataSource(audioItem.getUrl());
            }
            LogUtils.d(TAG, "setDataSource finish");
            mState = PlayerState.INITIALIZED;
            // A looping player does not raise onCompletion, so COMPLETED and onComplete are
            // reached only for non-looping items.
            mMediaPlayer.setLooping(audioItem.isLoop());
        } catch (IOException e) {
            e.printStackTrace();
            if (null != mListener) {
                mListener.onError(audioItem.getUrl(), ERROR_INITIALIZE, "initialize occur exception");
            }
            return;
        }

        mState = PlayerState.PREPARING;
        try {
            // prepare blocks the handler thread until the source is ready, which for network urls
            // can be long.
            mMediaPlayer.prepare();
            mState = PlayerState.PREPARED;
            mMediaPlayer.start();
            LogUtils.d(TAG, "prepare and start finish");
            mState = PlayerState.PLAYING;
        } catch (IOException e) {
            e.printStackTrace();
            mState = PlayerState.ERROR;
            if (null != mListener) {
                mListener.onError(audioItem.getUrl(), ERROR_INITIALIZE, "prepare occur exception");
            }
        }
    }

    // ----------------- 媒体播放回调 -----------------//

    @Override public void onPrepared(MediaPlayer mp) {
        if (null != mListener) {
            mListener.onPrepared(mUrl);
        }
    }

    @Override public void onCompletion(MediaPlayer mp) {
        mState = PlayerState.COMPLETED;
        // The duration is read before the player is handed off to be released, since a released
        // player can't be queried.
        int duration = mp.getDuration();

        releaseMediaPlayer(mp);
        if (null != mListener) {
            mListener.onComplete(mUrl, duration);
        }
    }

    @Override public boolean onError(MediaPlayer mp, int what, int extra) {
        mState = PlayerState.ERROR;
        if (null != mListener) {
            mListener.onError(mUrl, what, String.valueOf(extra));
        }
        // Returning false makes MediaPlayer also call onCompletion, which then releases this
        // player and reports onComplete after the error.
        return false;
    }

    //----------------------其他----------------------//

    private synchronized void releaseMediaPlayer(MediaPlayer mediaPlayer) {
        LogUtils.d(TAG, "mState=" + mState + ", check=" + (mediaPlayer == null));
        if (mState == PlayerState.RELEASED) {
            return;
        }
        final MediaPlayer[] mp = {mediaPlayer};
        mCachedThreadPool.execute(() -> {
            if (null != mp[0]) {
                try {
                    mp[0].release();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    if (null != mListener) {
                        mListener.onError(mUrl, ERROR_RELEASE, "release occur exception");
                    }
                } finally {
                    mp[0] = null;
                }
            }
        });
        mState = PlayerState.RELEASED;
    }

    //---------------------- 内部定义类型 ----------------------//
    private enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        PLAYING,
        PAUSED,
        STOPPED,
        COMPLETED,
        RELEASED,
        ERROR,
    }

    //---------------------- 错误类型 ----------------------//
    /**
     * URL不可用
     */
    public static final int ERROR_URL_INVALID = -1;
    /**
     * VTMediaPlayer基本init错误
     */
    public static final int ERROR_INITIALIZE = -2;
    /**
     * {@link #releaseMediaPlayer(MediaPlayer)}方法错误
     */
    public static final int ERROR_RELEASE = -3;
    /**
     * {@link #isPlaying()} 方法错误
     */
    public static final int ERROR_CHECK_PLAYING = -4;
    /**
     * 音频列表为空
     */
    public static final int ERROR_AUDIOS_EMPTY = -5;
    /**
     * {@link MediaPlayer#setOnErrorListener(MediaPlayer.OnErrorListener)}
     */
    public static final int ERROR_MEDIA_ONERROR = -6;

}
