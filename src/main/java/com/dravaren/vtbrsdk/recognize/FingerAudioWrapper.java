/*
 * Loads a book's per-page finger-reading frames from a local JSON config, turns a touch point into
 * the frames whose shapes contain it, and plays a frame's audio. loadFingerAudioConfig fills
 * mFingerAudios, mBookResPath and mCurResTimeStamp, and preparePlay and the audio-URL building
 * rely on these. playFingerAudio stores the frame in mCurFrameData and first tries a short
 * hot-zone effect. If the effect plays, the frame's own audio starts later from onAudioComplete;
 * if it is throttled or its asset is missing, the audio starts at once. init must run first so
 * that this listener callback is registered.
 */
package com.dravaren.vtbrsdk.recognize;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.dravaren.basesdk.VTBaseSDKManager;
import com.dravaren.basesdk.service.base.book.VTAudioBean;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;
import com.dravaren.vtbrsdk.audio.base.AudioItem;
import com.dravaren.vtbrsdk.audio.base.PageAudio;
import com.dravaren.vtbrsdk.listener.IAudioStateListener;
import com.dravaren.vtbrsdk.model.audio.FingerAudioBean;
import com.dravaren.vtbrsdk.utils.AssetsUtils;
import com.dravaren.vtbrsdk.utils.LogUtils;
import com.dravaren.vtbrsdk.utils.PathUtils;

import java.io.File;
import java.io.FileReader;
import java.util.List;

@Deprecated
class FingerAudioWrapper implements IAudioStateListener {

    private static final String TAG = FingerAudioWrapper.class.getSimpleName();
    /**
     * Only the hot-zone effect gets this id, so onAudioComplete can tell its end apart from other
     * system audio.
     */
    private static final int ID_SYS_EF_HOTZONE_FINGER_AUDIO = 65537;

    public static final AudioItem SYS_FINGER_HOTZONE_EF = new AudioItem.Builder().setUrl("sys_finger_hotzone_ef.mp3").setPriority(600).setId(ID_SYS_EF_HOTZONE_FINGER_AUDIO).build();
    public static final AudioItem SYS_FINGER_NONEHOTZONE_EF = new AudioItem.Builder().setUrl("sys_finger_nonehotzone_ef.mp3").setType(3).setPriority(600).build();

    /**
     * Type codes for playFingerEffect. Any other value passes the throttle, plays nothing and
     * still returns true.
     */
    static final int TYPE_EFFECT_HOT_ZONE = 1;
    static final int TYPE_EFFECT_NONE_HOT_ZONE = 2;

    private Context mContext;

    /**
     * Maps page id to that page's frame list. It stays null until a config parses, and each
     * successful load replaces it.
     */
    @Nullable
    private SparseArray<List<FingerAudioBean.PagesBean.FramesBean>> mFingerAudios;
    /**
     * Timestamp of the last parsed config. checkFingerAudioResUpdatable compares the server value
     * against it.
     */
    private long mCurResTimeStamp = 0;
    private int mCurBookId;
    /**
     * Directory prefix for every frame audio URL, set together with the frames so paths match the
     * loaded book.
     */
    private String mBookResPath;

    /**
     * Wall-clock milliseconds of the last effect that passed the throttle in playFingerEffect.
     */
    private long mLastFingerEffectTick = 0;

    FingerAudioWrapper(Context context) {
        this.mContext = context;
        mHandler = new Handler();
    }

    /**
     * Registration lets onAudioComplete receive the end of the hot-zone effect, which is what
     * starts the deferred frame audio.
     */
    void init() {
        VTAudioCtrl.getInstance().registerAudioStateListener(this);
    }

    /**
     * 判断指读音频资源是否需要更新
     * @param bookInfo 云端返回的绘本数据，包括版本时间戳
     * @return true：本地指读音频资源需要更新
     */
    boolean checkFingerAudioResUpdatable(BookInfoEntity bookInfo) {
        // Any missing piece counts as "update needed": no book directory, no unzip.txt marker, or
        // a config that can't be read or parsed. As a side effect the config is loaded into this
        // wrapper.
        int bookId = bookInfo.getBookId();
        String destDir = PathUtils.getBookFilesPath(mContext, bookId);
        if (destDir == null) {
            return true;
        }
        File unzipFile = new File(destDir, "unzip.txt");
        if (!unzipFile.exists()) {
            return true;
        }

        if (!loadFingerAudioConfig(bookId)) {
            return true;
        }

        LogUtils.i(TAG, "serverTimestamp=" + bookInfo.getTimestamp() + ", localTimestamp=" + mCurResTimeStamp);
        //服务器时间戳应该随着版本更新慢慢变大
        return checkTimeStamp(bookInfo.getTimestamp(), mCurResTimeStamp);
    }

    /**
     * 本地检查时间戳，服务器时间戳大于本地时间戳才更新。
     */
    private boolean checkTimeStamp(long serverTimeStamp, long localTimeStamp) {
        // Strictly greater, so equal timestamps mean no update. For example, server 1700 vs local
        // 1600 gives true, and 1700 vs 1700 gives false.
        return serverTimeStamp > localTimeStamp;
    }

    /**
     * Parses the finger config into per-page frame lists. Returns true if this book's config was
     * read; a config that parses to null returns false.
     */
    boolean loadFingerAudioConfig(int bookId) {
        // Returns false for an unknown path, a missing file or any exception while parsing.
        String pathName = PathUtils.getFingerAudioConfigPath(mContext, bookId);
        if (pathName == null) {
            return false;
        }

        File jsonFile = new File(pathName);
        if (!jsonFile.exists()) {
            return false;
        }

        LogUtils.d(TAG, "finger json path: " + jsonFile.getAbsolutePath());
        FingerAudioBean fingerAudioBean;
        try (JsonReader jsonReader = new JsonReader(new FileReader(jsonFile))) {
            Gson gson = new Gson();

            fingerAudioBean = gson.fromJson(jsonReader, FingerAudioBean.class);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(TAG, "exception: " + e.getMessage());
            return false;
        }

        // Fields change only on a non-null parse, so after a failure the previously loaded book
        // stays in place. Duplicate page ids keep the last page's frames.
        if (fingerAudioBean != null) {
            mCurBookId = bookId;
            mBookResPath = PathUtils.getBookFilesPath(mContext, bookId);
            mCurResTimeStamp = fingerAudioBean.getTimestamp();
            mFingerAudios = new SparseArray<>();
            for (FingerAudioBean.PagesBean pageBean: fingerAudioBean.getPages()) {
                mFingerAudios.put(pageBean.getPageId(), pageBean.getFrames());
            }
        }
        return fingerAudioBean != null;
    }

    @Nullable
    FingerAudioBean.PagesBean.FramesBean[] preparePlay(float x, float y, int pageId) {
        LogUtils.d(TAG, "x=" + x + ", y=" + y + ", pageId=" + pageId);
        if (mFingerAudios == null) {
            return null;
        }

        List<FingerAudioBean.PagesBean.FramesBean> framesBeanList = mFingerAudios.get(pageId);
        if (framesBeanList == null) {
            return null;
        }

        PointFrame pointFrame = getPointFrame(framesBeanList);
        int[] index = getAvailableFDFrameIDs(pointFrame, x, y);

        if (index == null) {
            return null;
        }

        LogUtils.d(TAG, "index.length=" + index.length);
        FingerAudioBean.PagesBean.FramesBean[] framesBeans = new FingerAudioBean.PagesBean.FramesBean[index.length];
        for (int i = 0; i < index.length; i++) {
            // The returned beans are the same objects held in mFingerAudios, so setIndex also
            // writes the position into the stored data.
            FingerAudioBean.PagesBean.FramesBean framesBean = framesBeanList.get(index[i]);
            framesBeans[i] = framesBean;
            //把当前查找的有声读物音频的索引复制给音频列表
            framesBeans[i].setIndex(index[i]);
        }
        return framesBeans;
    }

    @Nullable
    private PointFrame getPointFrame(List<FingerAudioBean.PagesBean.FramesBean> framesBeanList) {
        if (framesBeanList == null || framesBeanList.size() == 0) {
            return null;
        }

        PointFrame pointFrame = new PointFrame();
        float[][] shapes = new float[framesBeanList.size()][];
        int[] types = new int[framesBeanList.size()];
        for (int i = 0; i < framesBeanList.size(); i++) {
            FingerAudioBean.PagesBean.FramesBean.PositionBean positionBean = framesBeanList.get(i).getPosition();
            if (positionBean == null) {
                return null;
            }
            List<FingerAudioBean.Shape> shapeList = positionBean.getShape();

            if (shapeList == null || shapeList.size() == 0) {
                return null;
            }
            shapes[i] = new float[shapeList.size() * 2];
            for (int j = 0; j < shapeList.size(); j++) {
                shapes[i][2 * j] = shapeList.get(j).getX();
                shapes[i][2 * j + 1] = shapeList.get(j).getY();
            }
            types[i] = positionBean.getShapeType();
        }
        pointFrame.setShapes(shapes);
        pointFrame.setTypes(types);
        return pointFrame;
    }

    /**
     * Returns an empty array rather than null, so callers get "no frames" instead of a null
     * result.
     */
    private int[] getAvailableFDFrameIDs(PointFrame pointFrame, float x, float y) {
        if (pointFrame == null) {
            return new int[0];
        }
        float[][] shapes = pointFrame.getShapes();
        if (shapes == null || shapes.length == 0) {
            LogUtils.e(TAG, "shapes is invalid");
            return new int[0];
        }
        return VTBaseSDKManager.getInstance().getAvailableFDFrameIndexes(shapes, pointFrame.getTypes(), x, y);
    }

    void playFingerAudio(FingerAudioBean.PagesBean.FramesBean framesBean) {
        if (framesBean == null) {
            return;
        }

        LogUtils.d(TAG, "frameId=" + framesBean.getFrameId());
        // Frames with id -1 are ignored and never played.
        if (framesBean.getFrameId() == -1) {
            return;
        }

        // Repeated touches on the frame whose finger audio is already playing are dropped, so it
        // does not restart.
        if (VTAudioCtrl.getInstance().isVoicePlaying() && VTAudioCtrl.getInstance().getCurrentVoiceType() == VTAudioCtrl.TYPE_PAGE_FINGER_AUDIO) {
            if (mCurFrameData != null && mCurFrameData.getFrameId() == framesBean.getFrameId()) {
                return;
            }
        }

        // Set before the effect so onAudioComplete knows which frame's audio to play once the
        // effect ends.
        mCurFrameData = framesBean;
        //播放指读音效
        boolean playEffect = playFingerEffect(TYPE_EFFECT_HOT_ZONE);
        // When the effect started, the frame audio waits for onAudioComplete; otherwise it plays
        // immediately.
        if (!playEffect) {
            playFingerAudioTruly(framesBean.getAudios());
        }
    }

    /**
     * 两次播放指读音效之间的最小间隔（毫秒）
     */
    private static final int TIME_INTERVAL_PLAY_EFFECT = 1000;
    private FingerAudioBean.PagesBean.FramesBean mCurFrameData;

    /**
     * 播放有声读物触点音效
     */
    boolean playFingerEffect(int type) {
        //时间防穿透
        if (System.currentTimeMillis() - mLastFingerEffectTick < TIME_INTERVAL_PLAY_EFFECT) {
            return false;
        }
        // The tick is updated before the asset check, so a missing asset still starts a new 1000
        // ms window.
        mLastFingerEffectTick = System.currentTimeMillis();

        if (type == TYPE_EFFECT_HOT_ZONE) {
            // Without the bundled asset there is no effect to wait on, so false lets the caller
            // play the audio directly.
            boolean isExist = AssetsUtils.isFileExist(SYS_FINGER_HOTZONE_EF.getUrl());
            if (!isExist) {
                return false;
            }
            VTAudioCtrl.getInstance().playSysAudio(SYS_FINGER_HOTZONE_EF);
        } else if (type == TYPE_EFFECT_NONE_HOT_ZONE) {
            boolean isExist = AssetsUtils.isFileExist(SYS_FINGER_NONEHOTZONE_EF.getUrl());
            if (!isExist) {
                return false;
            }
            VTAudioCtrl.getInstance().playSysAudio(SYS_FINGER_NONEHOTZONE_EF);
        }
        return true;
    }
    private Handler mHandler;

    /**
     * Builds one PageAudio from the frame's background, effect and voice lists. Each URL is
     * mBookResPath plus the file name, and a null list leaves that category unset.
     */
    private void playFingerAudioTruly(FingerAudioBean.PagesBean.FramesBean.AudiosBean audiosBean) {
        if (audiosBean == null) {
            return;
        }
        PageAudio pageAudio = new PageAudio();
        pageAudio.type = VTAudioCtrl.TYPE_PAGE_FINGER_AUDIO;
        pageAudio.priority = 600;

        List<VTAudioBean> bgMusicBeanList = audiosBean.getBgMusic();
        if (bgMusicBeanList != null) {
            AudioItem[] bgMusicItems = new AudioItem[bgMusicBeanList.size()];
            for (int i = 0; i < bgMusicBeanList.size(); i++) {
                VTAudioBean bgMusicBean = bgMusicBeanList.get(i);
                // Only background music can loop, and only when the config's loop value is exactly
                // 1.
                AudioItem.Builder builder = new AudioItem.Builder().setUrl(mBookResPath + File.separator + bgMusicBean.getFileName())
                        .setLoop(bgMusicBean.getLoop() == 1)
                        .setStartTime(bgMusicBean.getStartAt())
                        .setSrcType(2);
                bgMusicItems[i] = builder.build();
            }
            pageAudio.bgmItems = bgMusicItems;
        }
        List<VTAudioBean> effectBeanList = audiosBean.getEffectSound();
        if (effectBeanList != null) {
            AudioItem[] effectItems = new AudioItem[effectBeanList.size()];
            for (int i = 0; i < effectBeanList.size(); i++) {
                VTAudioBean effectBean = effectBeanList.get(i);
                AudioItem.Builder builder = new AudioItem.Builder().setUrl(mBookResPath + File.separator + effectBean.getFileName()).setStartTime(effectBean.getStartAt()).setSrcType(2);
                effectItems[i] = builder.build();
            }
            pageAudio.effectItems = effectItems;
        }
        List<VTAudioBean> voiceBeanList = audiosBean.getVoice();
        if (voiceBeanList != null) {
            AudioItem[] voiceItems = new AudioItem[voiceBeanList.size()];
            for (int i = 0; i < voiceBeanList.size(); i++) {
                VTAudioBean voiceBean = voiceBeanList.get(i);
                // Voices get priority 600, the same as the page audio and the finger effects.
                AudioItem.Builder builder = new AudioItem.Builder().setUrl(mBookResPath + File.separator + voiceBean.getFileName())
                        .setStartTime(voiceBean.getStartAt())
                        .setPriority(600)
                        .setSrcType(2);
                voiceItems[i] = builder.build();
            }
            pageAudio.voiceItems = voiceItems;
        }
        VTAudioCtrl.getInstance().playPageAudio(pageAudio);
    }

    @Override
    public void onAudioComplete(int audioType, int id) {
        // Only completion of the hot-zone effect, matched by type and id, starts the stored
        // frame's audio.
        if (audioType == VTAudioCtrl.TYPE_SYS_AUDIO && id == SYS_FINGER_HOTZONE_EF.getId()) {
            playFingerAudioTruly(mCurFrameData.getAudios());
        }
    }

    @Override
    public void onAudioStart(int audioType, int audioId) {

    }

    /**
     * Holds parallel arrays: shapes[i] is frame i's flattened points and types[i] is its shape
     * type, both in frame-list order.
     */
    private class PointFrame {
        private float[][] shapes;
        private int[] types;

        public float[][] getShapes() {
            return shapes;
        }

        public void setShapes(float[][] shapes) {
            this.shapes = shapes;
        }

        public int[] getTypes() {
            return types;
        }

        public void setTypes(int[] types) {
            this.types = types;
        }
    }
}
