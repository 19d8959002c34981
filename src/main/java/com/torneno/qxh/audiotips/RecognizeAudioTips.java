/*
 * Drives two repeating hint prompts during recognition, a cover hint and a page-turn hint, and
 * also plays network error prompts. A start message zeroes the counter, drops any pending tick and
 * schedules the first tick 30 s later. A tick plays only while its counter is below its limit. The
 * play method schedules the next tick, so a tick that finds the limit reached ends the loop. Reset
 * messages restart the 30 s countdown but keep the count. Stop methods act at once rather than
 * through the queue, clearing the count and pending ticks. netErrorTips stops both loops before
 * choosing an error prompt.
 */
package com.torneno.qxh.audiotips;

import android.os.Handler;
import android.os.Message;

import com.torneno.qxh.constant.SysAudioConstant;
import com.torneno.qxh.utils.BaseCommonUtils;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.WeakNetwork;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

public class RecognizeAudioTips extends Handler {

    private static final String TAG = RecognizeAudioTips.class.getSimpleName();

    private static final int PER_SECOND = 1000;

    /** 封面提示音 间隔*/
    private static final int SHOWCOVER_TIPS_INTERVAL = 30 * PER_SECOND;
    /** 封面提示音 最大次数*/
    private static final int SHOWCOVER_TIPS_MAX_COUNT = 5;
    /**
     * Number of cover prompts played since the last start or stop. A reset does not clear it.
     */
    private int mShowCoverTipsCount = 0;

    /** 翻页提示音 间隔*/
    private static final int PAGETURN_TIPS_INTERVAL = 30 * PER_SECOND;
    /** 翻页提示音 最大次数*/
    private static final int PAGETURN_TIPS_MAX_COUNT = -1;
    private int mPageTurnTipsCount = 0;


    /**
     * 封面提示音 开启
     */
    private static final int MSG_SHOWCOVER_TIPS_START = 10;
    /**
     * 封面提示音 停止
     */
    private static final int MSG_SHOWCOVER_TIPS_STOP = 11;
    /**
     * 封面提示音 循环执行
     */
    private static final int MSG_SHOWCOVER_TIPS = 12;
    /**
     * 封面提示音 重置时 调用，停止后重新计时
     */
    private static final int MSG_SHOWCOVER_TIPS_RESET = 13;
    /**
     * 封面提示音 重置时 调用，停止后重置
     */
    private static final int MSG_SHOWCOVER_TIPS_RESET_STOP = 14;

    /**
     * 翻页提示音 开启
     */
    private static final int MSG_PAGETURN_TIPS_START = 110;
    /**
     * 翻页提示音 停止
     */
    private static final int MSG_PAGETURN_TIPS_STOP = 111;
    /**
     * 翻页提示音 循环执行
     */
    private static final int MSG_PAGETURN_TIPS = 112;

    /**
     * 翻页提示音 重置时 调用，停止后重新计时
     */
    private static final int MSG_PAGETURN_TIPS_RESET = 113;
    /**
     * 翻页提示音 重置时 调用，停止后重置
     */
    private static final int MSG_PAGETURN_TIPS_RESET_STOP = 114;

    private long lastActionRecognizeErrTick = 0;

    /**
     * 网络出错：停止所有提示音并播放对应的语音
     * @param retCode 返回出错码
     * @param errMsg 错误信息
     */
    public boolean netErrorTips(int retCode, String errMsg) {
        // Stops both loops with counters cleared, then returns whether actionNetErrTips chose an
        // error prompt.
        LogUtils.w(TAG, "code="+retCode+", msg="+errMsg);
        // 1.停止所有提示音
        stopAllTips(true);
        // 2.播放特定的语音
        return actionNetErrTips(retCode, errMsg);
    }

    /**
     * 错误码提示
     */
    public boolean actionNetErrTips(int retCode, String errMsg) {
        // 超时(120, 122)
        if (retCode == HttpErrCode.CONNECT_TIMEOUT
                || retCode == HttpErrCode.SOCKET_TIMEOUT) {
            // 1.播放网络较卡的语音
            return WeakNetwork.playNetTimeOutAudio();
        }
        else if (!HttpErrCode.isHttpErr(retCode)) {
            // 网络通信故障，重新连接，请稍后
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_HTTPERROR_CONNECTFAILED);
            // Codes that isHttpErr rejects are treated as a connection failure, and the failure
            // prompt plays.
            return true;
        }
        // Codes that isHttpErr accepts play nothing here, and false tells the caller that no
        // prompt was chosen.
        return false;
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case MSG_SHOWCOVER_TIPS_START:
                // Zeroing the count gives each start a full run of prompts, even if an earlier run
                // hit the limit.
                mShowCoverTipsCount = 0;
                removeMessages(MSG_SHOWCOVER_TIPS);
                sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);
                break;
            case MSG_SHOWCOVER_TIPS:
                LogUtils.i(TAG, "MSG_SHOWCOVER_TIPS-count="+mShowCoverTipsCount);
                // With a limit of 5, ticks at 30, 60, 90, 120 and 150 s play and raise the count
                // to 5. The tick at 180 s plays nothing and schedules no further tick.
                if (mShowCoverTipsCount < SHOWCOVER_TIPS_MAX_COUNT) {
                    playShowCoverTips();
                    mShowCoverTipsCount++;
                }
                break;
            case MSG_SHOWCOVER_TIPS_RESET:
                // 开启ing，停止后重新计时
                removeMessages(MSG_SHOWCOVER_TIPS_START);
                // 循环做TIPS的，停止后恢复
                removeMessages(MSG_SHOWCOVER_TIPS);
                // 重新计时
                sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);
                break;
            case MSG_PAGETURN_TIPS_START:
                // Same start sequence as the cover loop, using the page-turn counter and interval.
                mPageTurnTipsCount = 0;
                removeMessages(MSG_PAGETURN_TIPS);
                sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);
                break;
            case MSG_PAGETURN_TIPS:
                LogUtils.i(TAG, "MSG_PAGETURN_TIPS-count="+mPageTurnTipsCount);
                if (mPageTurnTipsCount < PAGETURN_TIPS_MAX_COUNT) {
                    playPageTurnTips();
                    mPageTurnTipsCount ++;
                }
                break;
            case MSG_PAGETURN_TIPS_RESET:
                removeMessages(MSG_PAGETURN_TIPS_START);
                removeMessages(MSG_PAGETURN_TIPS);
                sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);
                break;
        }
    }


    /**
     * 播放 封面提示音
     */
    private void playShowCoverTips() {
        // Scheduling here rather than in handleMessage ties continuation to playing. A tick that
        // skips the prompt stops the loop.
        sendEmptyMessageDelayed(MSG_SHOWCOVER_TIPS, SHOWCOVER_TIPS_INTERVAL);

        int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_BR_SHOWCOVER_TIPS.length);
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_SHOWCOVER_TIPS[index]);
    }

    /**
     * 播放 翻页提示音
     */
    private void playPageTurnTips() {
        sendEmptyMessageDelayed(MSG_PAGETURN_TIPS, PAGETURN_TIPS_INTERVAL);

        int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_BR_PAGETURN_TIPS.length);
        VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_BR_PAGETURN_TIPS[index]);
    }

    /**
     * 开启 封面提示音
     */
    public void startShowCoverTips() {
        sendEmptyMessage(MSG_SHOWCOVER_TIPS_START);
    }

    /**
     * 停止 封面提示音
     */
    public void stopShowCoverTips() {
        // Runs directly on the caller, not through the queue. A start message already queued still
        // runs afterwards and restarts the loop.
        mShowCoverTipsCount = 0;
        removeMessages(MSG_SHOWCOVER_TIPS);
    }

    /**
     * 开启 翻页提示音
     */
    public void startPageTurnTips() {
        sendEmptyMessage(MSG_PAGETURN_TIPS_START);
    }

    /**
     * 停止 翻页提示音
     */
    public void stopPageTurnTips() {
        mPageTurnTipsCount = 0;
        removeMessages(MSG_PAGETURN_TIPS);
    }

    /**
     * 停止所有播放中的提示音，同时停止后计时
     */
    public void stopAllTips() {
        stopPageTurnTips();
        stopShowCoverTips();
    }

    /**
     * True clears both counters and pending ticks. False removes pending reset messages and ticks
     * but keeps the counters, so a later reset resumes counting where it stopped.
     */
    public void stopAllTips(boolean isResetStartCount) {
        if (isResetStartCount){
            stopShowCoverTips();
            stopPageTurnTips();
        }
        else {
            stopResetShowCoverTips();
            stopResetPageTurnTips();
        }
    }

    public void stopResetShowCoverTips() {
        removeMessages(MSG_SHOWCOVER_TIPS_RESET);
        removeMessages(MSG_SHOWCOVER_TIPS);
    }

    public void stopResetPageTurnTips() {
        removeMessages(MSG_PAGETURN_TIPS_RESET);
        removeMessages(MSG_PAGETURN_TIPS);
    }


    /**
     * 重置所有提示音（即：重新计时）
     */
    public void resetAllTips() {
        // Both resets go through the queue, so each takes effect when its message is handled.
        resetShowCoverTips();
        resetPageTurnTips();
    }

    /**
     * 重置（重新计时）封面提示音
     */
    public void resetShowCoverTips() {
        sendEmptyMessage(MSG_SHOWCOVER_TIPS_RESET);
    }

    /**
     * 重置（重新计时）翻页提示音
     */
    public void resetPageTurnTips() {
        sendEmptyMessage(MSG_PAGETURN_TIPS_RESET);
    }
}
