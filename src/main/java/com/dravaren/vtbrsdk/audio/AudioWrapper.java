/*
 * Bundles four VTAudioPlayer instances, one per channel, and fans each lifecycle call (init,
 * release, stop, pause, resume) out to all of them in the same order: voice, bgm, effect, click.
 * Each play method hands its item array only to its own channel's player, so playing on one
 * channel here leaves the other three untouched. Voice is the only channel that can get a
 * listener, and the only one whose playing state and priority are exposed on their own.
 */
package com.dravaren.vtbrsdk.audio;

import android.content.Context;

import com.dravaren.vtbrsdk.audio.base.AudioItem;

/**
 * The four channels: voice, bgm, effect and view click, one player each. Only the voice channel
 * reports to the listener.
 */
class AudioWrapper {
    private final VTAudioPlayer mVoicePlayer = new VTAudioPlayer("voice");
    private final VTAudioPlayer mBgmPlayer = new VTAudioPlayer("bgm");
    private final VTAudioPlayer mEffectPlayer = new VTAudioPlayer("effect");
    private final VTAudioPlayer mClickPlayer = new VTAudioPlayer("click");

    void init(Context context) {
        mVoicePlayer.init(context);
        mBgmPlayer.init(context);
        mEffectPlayer.init(context);
        mClickPlayer.init(context);
    }

    void setVoiceListener(IInnerAudioListener listener) {
        mVoicePlayer.setListener(listener);
    }

    void release() {
        mVoicePlayer.release();
        mBgmPlayer.release();
        mEffectPlayer.release();
        mClickPlayer.release();
    }

    void stopAllAudios() {
        mVoicePlayer.stopAudio();
        mBgmPlayer.stopAudio();
        mEffectPlayer.stopAudio();
        mClickPlayer.stopAudio();
    }

    void pauseAllAudios() {
        mVoicePlayer.pauseAudio();
        mBgmPlayer.pauseAudio();
        mEffectPlayer.pauseAudio();
        mClickPlayer.pauseAudio();
    }

    void resumeAllAudios() {
        mVoicePlayer.resumeAudio();
        mBgmPlayer.resumeAudio();
        mEffectPlayer.resumeAudio();
        mClickPlayer.resumeAudio();
    }

    boolean isVoicePlaying() {
        return mVoicePlayer.isPlaying();
    }

    /**
     * True when voice, effect and click are all idle; background music is left out, so a looping
     * bgm does not keep this false.
     */
    boolean isAllAudiosStopButBgm() {
        return !mVoicePlayer.isPlaying() && !mEffectPlayer.isPlaying() && !mClickPlayer.isPlaying();
    }

    int getCurrentVoicePriority() {
        return mVoicePlayer.getPriority();
    }

    void playVoiceAudio(AudioItem[] audios) {
        mVoicePlayer.playAudios(audios);
    }

    void playBgmAudio(AudioItem[] audios) {
        mBgmPlayer.playAudios(audios);
    }

    void playEffectAudio(AudioItem[] audios) {
        mEffectPlayer.playAudios(audios);
    }

    void playViewClickAudio(AudioItem[] audios) {
        mClickPlayer.playAudios(audios);
    }
}
