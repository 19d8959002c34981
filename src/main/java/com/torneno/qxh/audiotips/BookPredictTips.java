/*
 * Rate-limits three book-recognition audio prompts so each plays at most once per cooldown window.
 * Each prompt has its own flag. A call made while the flag is false returns silently. Otherwise
 * the call clears the flag, plays the audio, and posts a runnable on this handler that sets the
 * flag back after 9 s, 6 s or 7 s. Two getters let callers see whether those prompts are cooling
 * down.
 */
package com.torneno.qxh.audiotips;

import android.os.Handler;

import com.torneno.qxh.constant.SysAudioConstant;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

public class BookPredictTips extends Handler {

    private static final String TAG = BookPredictTips.class.getSimpleName();

    /**
     * True while the book prompt may play. It is false for 9000 ms after each play.
     */
    private boolean actionFlag = true;
    private boolean actionProhibitFlag = true;
    private boolean actionResourceFlag = true;

    public void actionBookPredict(String feature) {
        if (null == feature) {
            return;
        }

        // Any other feature value is ignored, and so is a different letter case, since equals is
        // case-sensitive.
        if (feature.equals("book")) {
            if (!actionFlag) {
                return;
            }

            LogUtils.d(TAG, "action tips book");
            actionFlag = false;
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BS_BOOK);
            // The runnable runs on this handler's looper once the delay ends.
            postDelayed(()->{
                actionFlag = true;
            } , 9000);
        }
    }

    public void actionProhibitTips(String feature) {
        if (!actionProhibitFlag)
            return;

        actionProhibitFlag = false;

        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_FAIL_BANBOOK);
        postDelayed(()->{
            actionProhibitFlag = true;
        } , 6000);
    }

    public void actionResourceTips(String feature) {
        if (!actionResourceFlag)
            return;

        actionResourceFlag = false;

        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_MORKNG_BOOK);
        postDelayed(()->{
            actionResourceFlag = true;
        } , 7000);
    }

    public boolean getActionResourceFlag() {
        return actionResourceFlag;
    }

    public boolean getActionProhibitFlag() {
        return actionProhibitFlag;
    }
}
