/*
 * Plays a sequence of AudioItems on one IVTPlayer, using a CountDownTask to hold each item until
 * its start time. playAudios replaces the queue and starts the first item. Each onComplete from
 * the player takes the next item and schedules it relative to the previous item's start. When the
 * queue is empty, completion resets the priority and is reported to the IInnerAudioListener. The
 * priority of the item last started is exposed for the controller's checks and reset to 0 on stop,
 * error, release and queue end. Queue access is guarded by audioQueueLock.
 */
package com.dravaren.vtbrsdk.audio;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravaren.basesdk.common.CountDownTask;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.IPlayerListener;
import com.dravaren.vtbrsdk.audio.base.IVTPlayer;
import com.dravaren.vtbrsdk.audio.base.VTExoPlayer;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Describe: audio player
 */
class VTAudioPlayer implements IAudioBase, IPlayerListener {

    /**
     * Start times are in seconds; delays are computed in milliseconds.
     */
    private static final int PER_SECOND = 1000;
    private IVTPlayer mPlayer;
    private CountDownTask mCountDownTask;
    /**
     * start time of the last played audio, in seconds
     */
    private float mLastAudioStartAt;

    private IInnerAudioListener mListener;

    private String TAG = VTAudioPlayer.class.getSimpleName();

    /**
     * 0 means idle; set from each item as it actually starts.
     */
    private int mPriority;

    @Nullable
    private LinkedBlockingQueue<AudioItem> mAudios;

    /**
     * Id of the item last started; every player callback reports this id.
     */
    private int mAudioId;

    private final Object audioQueueLock = new Object();

    /**
     * The tag is appended to the log tag and passed to the underlying player.
     */
    VTAudioPlayer(String tag) {
        if (null != tag) {
            TAG += ("-" + tag);
        }
        mPriority = 0;
        mPlayer = new VTExoPlayer(tag);
        mPlayer.setListener(this);
        mCountDownTask = new CountDownTask();
    }

    VTAudioPlayer() {
        this(null);
    }

    @Override
    public void init(Context context) {
        mPlayer.init(context);
        mPriority = 0;
    }

    @Override
    public void release() {
        mPlayer.release();
        mCountDownTask.cancel();
        mPriority = 0;
        if (mAudios != null) {
            mAudios.clear();
        }
    }

    int getPriority() {
        return mPriority;
    }

    /**
     * play audios at their given start times
     *
     * @param audios list of voice audio infos
     */
    void playAudios(@NonNull AudioItem[] audios) {
        synchronized (audioQueueLock) {
            if (audios.length == 0) {
                LogUtils.e(TAG, "audios is empty");
                return;
            }
            // Resetting the previous start to 0 makes the first item's delay equal its own start
            // time.
            mLastAudioStartAt = 0;
            //clear last play list
            if (null != mAudios && mAudios.size() > 0) {
                mAudios.clear();
            }
            mAudios = new LinkedBlockingQueue<>();
            mAudios.addAll(Arrays.asList(audios));
            // Only the first item is scheduled now; the rest wait in the queue for onComplete.
            preparePlay(mAudios.poll(), 0);
        }
    }

    /**
     * make necessary preparations before playing the audio
     *
     * @param audio   audio to play
     * @param elapsed elapsed duration
     */
    private void preparePlay(AudioItem audio, int elapsed) {
        if (audio == null) {
            LogUtils.d(TAG, "audio == null, url:" + audio.getUrl());
            return;
        }
        // Delay is the item's start minus the previous start plus elapsed. For example, previous
        // start 2.0s, next start 5.0s and elapsed 1500 give 5000 - (1500 + 2000) = 1500 ms.
        long delay = (long) ((audio.getStartTime() * PER_SECOND)
                - (elapsed + mLastAudioStartAt * PER_SECOND));

        // Items whose start time is 0 or less play at once, skipping the computed delay.
        if (audio.getStartTime() > 0) {
            mCountDownTask.start(delay,
                    () -> playAudioTruly(audio));
        } else {
            playAudioTruly(audio);
        }
    }

    /**
     * truly play an audio
     *
     * @param audio to play
     */
    private void playAudioTruly(AudioItem audio) {
        // Recorded when playback starts, not when it is scheduled, so the next delay counts from
        // here.
        mLastAudioStartAt = audio.getStartTime();
        mPriority = audio.getPriority();
        mAudioId = audio.getId();
        mPlayer.playAudio(audio);
    }

    /**
     * paused playing audio
     */
    void pauseAudio() {

        // The countdown is paused too, so a pending item does not start while paused.
        mCountDownTask.pause();
        mPlayer.pauseAudio();

    }

    /**
     * resume audio
     */
    void resumeAudio() {

        mCountDownTask.resume();
        mPlayer.resumeAudio();

    }

    /**
     * stop audio
     */
    void stopAudio() {

        // Cancelling the countdown and clearing the queue means no later item gets scheduled after
        // the stop.
        mPlayer.stopAudio();
        mCountDownTask.cancel();

        synchronized (audioQueueLock) {
            if (mAudios != null) {
                mAudios.clear();
            }
        }

        mPriority = 0;
    }

    boolean isPlaying() {
        if (mPlayer == null || mCountDownTask == null) {
            return false;
        }
        // A pending delayed start counts as playing even while the player itself is silent.
        return mPlayer.isPlaying() || mCountDownTask.isRunning();
    }

    public void setListener(IInnerAudioListener listener) {
        mListener = listener;
    }


    @Override
    public void onPrepared(String url) {
        if (mListener != null) {
            mListener.onPrepared(url, mAudioId);
        }
    }

    @Override
    public void onError(String url, int errorCode, String errorMsg) {
        // Only the priority resets; the queue stays, and the next item advances only on
        // onComplete.
        mPriority = 0;
        if (mListener != null) {
            mListener.onError(url, mAudioId, errorCode, errorMsg);
        }
    }

    @Override
    public void onComplete(String url, int elapsed) {
        // Shares the lock with playAudios, so a new list cannot replace the queue while the next
        // item is being taken.
        synchronized (audioQueueLock) {
            if (mAudios != null) {
                // When playAudios has never run, mAudios is null and completion reports nothing.
                if (mAudios.isEmpty()) {
                    mPriority = 0;
                    if (mListener != null) {
                        mListener.onComplete(url, mAudioId);
                    }
                } else {
                    AudioItem audio = mAudios.poll();
                    if (audio != null) {
                        preparePlay(audio, elapsed);
                    }
                }
            }
        }
    }


}
