package com.dravaren.vtbrsdk.audio.base;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Player abstraction over an audio backend; callers call init once before any other method and
 * release when done, after which the instance is not reused.
 */
public interface IVTPlayer {

    /**
     * 初始化Player
     * <p> 只需要调用一次
     *
     * @param context
     */
    void init(Context context);

    /**
     * 播放音频
     *
     * @param audioItem {@link AudioItem} 音频源对象
     */
    void playAudio(@NonNull AudioItem audioItem);

    /**
     * 暂停
     */
    void pauseAudio();

    /**
     * 从暂停的地方(见{@link VTMediaPlayer#pauseAudio()})恢复播放
     */
    void resumeAudio();

    /**
     * 停止播放
     */
    void stopAudio();

    /**
     * 是否正在播放
     *
     * @return true: 正在播放, false: 不再播放
     */
    boolean isPlaying();

    /**
     * 设置回调接口
     *
     * @param listener
     */
    void setListener(IPlayerListener listener);

    /**
     * 释放占用的系统资源
     */
    void release();

}
