/*
 * Runs a single app-wide audio controller. init creates a main-looper Handler, an AudioWrapper
 * wired to an inner listener, and a HimalayaService, and release tears them down, so play calls
 * made before init or after release return without effect. Play requests pass a priority check
 * against the wrapper's current voice priority. They are then routed by item type (1 voice, 2 bgm,
 * 3 effect, 4 view click) to the matching wrapper method. The inner listener tags prepare and
 * complete events with the last control type set and relays them to registered listeners on the
 * main thread. The last page-reading PageAudio is kept so it can be replayed.
 */
package com.dravaren.vtbrsdk.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaAudioCallback;
import com.dravaren.vtbrsdk.audio.himalaya.HimalayaService;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.utils.BehaviorTracker;
import com.dravaren.vtbrsdk.utils.LogUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Describe: the api control of audio module
 */
public class VTAudioCtrl implements IAudioBase {
    private static final String TAG = VTAudioCtrl.class.getSimpleName();

    /**
     * audio control type
     */
    public static final int TYPE_SYS_AUDIO = 1;
    /**
     * The listener reports these values in onAudioStart and onAudioComplete; a PageAudio's own
     * type is copied into the listener when it plays.
     */
    public static final int TYPE_PAGE_READING_AUDIO = 2;
    public static final int TYPE_PAGE_FINGER_AUDIO = 3;

    /**
     * Null before init and after release; every public play, stop and query path checks it first.
     */
    @Nullable
    private AudioWrapper mAudioWrapper;
    /**
     * Callbacks iterate this list on the main thread while register and unregister may run on
     * other threads, so it is copy-on-write and each loop walks a snapshot.
     */
    private final List<IAudioStateListener> mAudioListeners = new CopyOnWriteArrayList<>();
    /**
     * Created in init; getHimalayaAudio uses it without a null check, so init must run first.
     */
    private HimalayaService mHimalayaService;
    /**
     * Created in init, then cleared of pending posts and set to null by release.
     */
    private Handler mMainUiHandler;

    private AudioInnerListener mAudioInnerListener;

    /**
     * inner audio listener
     */
    private class AudioInnerListener implements IInnerAudioListener {
        /**
         * One shared field read when a callback fires, so callbacks report the type of the most
         * recent play call rather than the call that started that audio.
         */
        private int type;

        AudioInnerListener() {
            type = TYPE_SYS_AUDIO;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        @Override
        public void onPrepared(String url, int id) {
            // Only page-reading audio is logged and tracked, keyed by item id; this start pairs
            // with stopPageAudio in onComplete.
            if (type == TYPE_PAGE_READING_AUDIO) {
                LogUtils.i(TAG, "url=" + url + ", id=" + id);
                BehaviorTracker.getInstance().startPageAudio(id);
            }
            // Listeners are always called on the main thread, whatever thread the wrapper reports
            // from.
            mMainUiHandler.post(() -> {
                for (IAudioStateListener listener : mAudioListeners) {
                    if (listener != null) {
                        listener.onAudioStart(type, id);
                    }
                }
            });
        }

        @Override
        public void onComplete(String url, int id) {
            if (type == TYPE_PAGE_READING_AUDIO) {
                LogUtils.i(TAG, "url=" + url + ", id=" + id);
                BehaviorTracker.getInstance().stopPageAudio(id);
            }
            mMainUiHandler.post(() -> {
                for (IAudioStateListener listener : mAudioListeners) {
                    if (listener != null) {
                        listener.onAudioComplete(type, id);
                    }
                }
            });
        }

        @Override
        public void onError(String url, int id, int errorCode, String errorMsg) {
            // Errors are only logged; registered listeners are not told.
            LogUtils.d(TAG, "url:" + url + " id:" + id + " code:" + errorCode + " msg:" + errorMsg);
        }
    }

    /**
     * Last page-reading audio, read by replayPageAudio; init, release and releasePageAudio clear
     * it.
     */
    @Nullable
    private PageAudio mCurrentPageAudio;

    private VTAudioCtrl() {
    }

    /**
     * singleton
     */
    private static class SingletonHolder {
        /**
         * The holder idiom creates the instance on the first getInstance call, with class
         * initialization making that creation thread-safe.
         */
        private static final VTAudioCtrl sInstance = new VTAudioCtrl();
    }

    public static VTAudioCtrl getInstance() {
        return SingletonHolder.sInstance;
    }

    @Override
    public void init(Context context) {
        // The listener exists before the wrapper is built, so setVoiceListener receives a non-null
        // listener.
        mMainUiHandler = new Handler(Looper.getMainLooper());
        mAudioInnerListener = new AudioInnerListener();
        mAudioWrapper = new AudioWrapper();
        mAudioWrapper.init(context);
        mAudioWrapper.setVoiceListener(mAudioInnerListener);
        mHimalayaService = new HimalayaService();
        mCurrentPageAudio = null;
    }

    @Override
    public void release() {
        if (null != mAudioWrapper) {
            mAudioWrapper.release();
        }
        mAudioWrapper = null;
        // Registrations do not survive release; callers must register again after the next init.
        mAudioListeners.clear();
        if (null != mMainUiHandler) {
            // Drops start and complete notifications already posted but not yet delivered.
            mMainUiHandler.removeCallbacksAndMessages(null);
            mMainUiHandler = null;
        }
        if (null != mHimalayaService) {
            mHimalayaService.cancelAll();
        }
        mCurrentPageAudio = null;
    }

    /**
     * The list accepts duplicates, so a listener added twice is notified twice per event.
     */
    public void registerAudioStateListener(@NonNull IAudioStateListener l) {
        mAudioListeners.add(l);
    }

    public void unRegisterAudioStateListener(IAudioStateListener l) {
        mAudioListeners.remove(l);
    }

    /**
     * play a system audio
     *
     * @param audio audio item
     */
    public synchronized void playSysAudio(AudioItem audio) {
        if (mAudioWrapper == null || audio == null) {
            return;
        }
        LogUtils.i(TAG, "audio: " + audio);
        // Only voice items (type 1) face the priority check. With a current priority of 5,
        // priority 3 is rejected while priority 5 plays, since equal is allowed.
        if (audio.getType() == 1
                && !checkPriorityAvailable(audio.getPriority())) {
            LogUtils.v(TAG, "priority is bellow current priority, can't play");
            return;
        }

        // View-click items (type 4) leave the listener type unchanged, so later callbacks keep
        // reporting the previous type.
        if (audio.getType() != 4) {
            mAudioInnerListener.setType(TYPE_SYS_AUDIO);
        }
        playAudiosTruly(audio);
    }

    /**
     * play a group of audios without any rules
     *
     * @param items audio list
     */
    public void playSysAudios(AudioItem[] items) {
        synchronized (this) {
            if (mAudioWrapper == null) {
                return;
            }
            if (items == null || items.length == 0) {
                return;
            }
            // All items are checked before any plays, so one voice item below the current priority
            // cancels the whole group.
            for (AudioItem audio : items) {
                if (audio.getType() == 1
                        && !checkPriorityAvailable(audio.getPriority())) {
                    return;
                }
            }
            mAudioInnerListener.setType(TYPE_SYS_AUDIO);
            for (AudioItem audio : items) {
                playAudiosTruly(audio);
            }
        }
    }

    /**
     * play the bgm, voice and effect audios of a page
     *
     * @param audio PageAudio
     */
    public synchronized void playPageAudio(@NonNull PageAudio audio) {
        if (mAudioWrapper == null) {
            return;
        }
        // The whole page is gated by its own priority, whatever item types it holds.
        if (!checkPriorityAvailable(audio.priority)) {
            LogUtils.w(TAG, "priority bellow current priority, can't play");
            return;
        }

        // Only reading pages are remembered for replay; finger pages are played but not stored.
        if (audio.type == TYPE_PAGE_READING_AUDIO) {
            mCurrentPageAudio = audio;
        }

        // Everything stops before the type changes, then bgm, voice and effect lists start in that
        // order using the routing codes 2, 1 and 3.
        stopAllAudios();
        mAudioInnerListener.setType(audio.type);
        playAudiosTruly(audio.bgmItems, 2);
        playAudiosTruly(audio.voiceItems, 1);
        playAudiosTruly(audio.effectItems, 3);
    }

    /**
     * stop all audios including system audio and reading audio
     */
    public synchronized void stopAllAudios() {
        if (mAudioWrapper != null) {
            mAudioWrapper.stopAllAudios();
        }
    }

    public void pauseAllAudios() {
        if (mAudioWrapper != null) {
            mAudioWrapper.pauseAllAudios();
        }
    }

    public void resumeAllAudios() {
        if (mAudioWrapper != null) {
            mAudioWrapper.resumeAllAudios();
        }
    }

    /**
     * replay the previous page audio. It is not played if its priority
     * is below the current priority.
     */
    public void replayPageAudio() {
        // Replay goes through playPageAudio again, so the priority check applies and the page is
        // stored again.
        if (mCurrentPageAudio != null) {
            playPageAudio(mCurrentPageAudio);
        }
    }

    /**
     * release current page audio
     */
    public void releasePageAudio() {
        mCurrentPageAudio = null;
    }

    public boolean isVoicePlaying() {
        if (mAudioWrapper != null) {
            return mAudioWrapper.isVoicePlaying();
        }
        return false;
    }

    /**
     * check if all audios stop but bgm
     *
     * @return true if all audios stop but bgm.otherwise false is return.
     */
    public synchronized boolean isAllStopButBgm() {
        if (mAudioWrapper != null) {
            return mAudioWrapper.isAllAudiosStopButBgm();
        }
        return false;
    }

    public int getCurrentVoiceType() {
        if (mAudioInnerListener != null) {
            return mAudioInnerListener.getType();
        }
        // Returns 0 before init, which matches no TYPE constant.
        return 0;
    }

    /**
     * get audio item which is from himalaya service
     */
    public void getHimalayaAudio(String albumId, String trackId, @Nullable HimalayaAudioCallback callback) {
        // The base SDK's device ID is passed along with the album and track ids; callback may be
        // null.
        mHimalayaService.getHimalayaAudio(albumId, trackId, VTBaseSDKManager.getInstance().getDeviceID(), callback);
    }

    /**
     * check if it is available to play according to priority
     *
     * @param priority priority
     */
    private boolean checkPriorityAvailable(int priority) {
        // Callers check mAudioWrapper before calling here. A request passes when its priority is
        // at least the wrapper's current one.
        LogUtils.i(TAG, "priority=" + priority + ", curPriority=" + mAudioWrapper.getCurrentVoicePriority());
        return priority >= mAudioWrapper.getCurrentVoicePriority();
    }

    /**
     * play an audio according to its type
     */
    private void playAudiosTruly(AudioItem audio) {
        if (audio == null) {
            return;
        }
        if (mAudioWrapper == null) {
            return;
        }
        // Wraps one item in an array and routes it by its own type.
        playAudiosTruly(new AudioItem[]{audio}, audio.getType());
    }

    /**
     * play audio list according to their type.
     *
     * @param audios audio list
     * @param type   audio type
     */
    private void playAudiosTruly(@Nullable AudioItem[] audios, int type) {
        if (audios == null) {
            return;
        }
        if (audios.length == 0) {
            return;
        }
        if (mAudioWrapper == null) {
            return;
        }
        // Types other than 1 to 4 are dropped silently.
        switch (type) {
            case 1: {
                mAudioWrapper.playVoiceAudio(audios);
                break;
            }
            case 2: {
                mAudioWrapper.playBgmAudio(audios);
                break;
            }
            case 3: {
                mAudioWrapper.playEffectAudio(audios);
                break;
            }
            case 4: {
                mAudioWrapper.playViewClickAudio(audios);
                break;
            }
            default:
                break;
        }
    }
}
