/*
 * Repeats random spoken progress prompts while an app package or account resources download. A
 * start message cancels its pending loop and schedules the first prompt 15 s later. Each loop tick
 * plays a random clip from its array and reschedules itself until the matching end or error
 * message removes it. The resource loop also tracks isForeground, which start and update messages
 * set from arg1. The loop plays only while that flag is true, but it keeps ticking while the flag
 * is false. All these handlers run on this handler's looper thread.
 */
package com.torneno.qxh.audiotips;

import android.os.Handler;
import android.os.Message;

import com.torneno.qxh.constant.SysAudioConstant;
import com.torneno.qxh.utils.BaseCommonUtils;
import com.torneno.qxh.utils.LogUtils;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

public class DownloadAudioTips extends Handler {

    private static final String TAG = DownloadAudioTips.class.getSimpleName();

    private static final int PER_SECOND = 1000;

    /**
     * 15000 ms between prompts, and also the delay before the first one.
     */
    private static final int INTERVAL_DOWNLOADING = 15 * PER_SECOND;

    /** 开始下载安装包*/
    private static final int MSG_APK_DOWNLOAD_START = 1;
    /** 下载安装包结束*/
    private static final int MSG_APK_DOWNLOAD_END = 2;
    /** 下载安装包失败*/
    private static final int MSG_APK_DOWNLOAD_ERROR = 3;
    /** 下载安装包中*/
    private static final int MSG_APK_DOWNLOADING_TIPS_LOOP = 4;

    /** 开始下载账号资源*/
    private static final int MSG_RES_DOWNLOAD_START = 101;
    /** 更新下载状态：在前台|在后台*/
    private static final int MSG_RES_DOWNLOADING = 102;
    /** 下载账号资源结束*/
    private static final int MSG_RES_DOWNLOAD_END = 103;
    /** 下载账号资源结束错误*/
    private static final int MSG_RES_DOWNLOAD_ERROR = 104;
    /** 下载账号资源中*/
    private static final int MSG_RES_DOWNLOADING_TIPS_LOOP = 105;

    /** 是否在前台*/
    private boolean isForeground = false;


    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_APK_DOWNLOAD_START:
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                // Nothing plays at start. The first prompt comes after 15 s, and repeated starts
                // restart that countdown.
                sendEmptyMessageDelayed(MSG_APK_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_APK_DOWNLOAD_END:
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                break;
            case MSG_APK_DOWNLOAD_ERROR:
                removeMessages(MSG_APK_DOWNLOADING_TIPS_LOOP);
                break;
            case MSG_APK_DOWNLOADING_TIPS_LOOP:
                int index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_APK_DOWNLOAD_TIPS.length);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_APK_DOWNLOAD_TIPS[index]);
                // Self-rescheduling keeps the loop running until an end or error message removes
                // the pending tick.
                sendEmptyMessageDelayed(MSG_APK_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            case MSG_RES_DOWNLOAD_START:
                // arg1 equal to 1 means foreground. Any other value, including the 0 that sendMsg
                // writes for false, means background.
                isForeground = msg.arg1 == 1;
                // 后面的循环调用
                removeMessages(MSG_RES_DOWNLOADING_TIPS_LOOP);
                sendEmptyMessageDelayed(MSG_RES_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            // Changing only the flag lets the running loop pick up the new state at its next tick
            // without restarting the 15 s countdown.
            case MSG_RES_DOWNLOADING:
                // 只更新状态，不播放语音
                isForeground = msg.arg1 == 1;

                break;
            case MSG_RES_DOWNLOAD_ERROR:
            // Error and end share the same handling. The arg1 value that stopDownloadResTips sends
            // is not read here.
            case MSG_RES_DOWNLOAD_END:
                removeMessages(MSG_RES_DOWNLOADING_TIPS_LOOP);
                break;
            case MSG_RES_DOWNLOADING_TIPS_LOOP:
                LogUtils.d(TAG, "MSG_RES_DOWNLOADING_TIPS_LOOP-isForeground="+isForeground);

                // 用户在前台时才播放
                if (isForeground) {
                    int _index = BaseCommonUtils.makeRandom(SysAudioConstant.SYS_RES_DOWNLOAD_TIPS.length);
                    VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_RES_DOWNLOAD_TIPS[_index]);
                }
                // The tick is rescheduled even in the background. Example: start(false) and then
                // update(true) 5 s later, and the tick at 15 s plays.
                sendEmptyMessageDelayed(MSG_RES_DOWNLOADING_TIPS_LOOP, INTERVAL_DOWNLOADING);
                break;
            default:
                break;
        }
    }

    public void startDownloadApkTips() {
        sendEmptyMessage(MSG_APK_DOWNLOAD_START);
    }

    public void stopDownloadApkTips() {
        sendEmptyMessage(MSG_APK_DOWNLOAD_END);
    }

    public void startDownloadResTips(boolean isForeground) {
        sendMsg(MSG_RES_DOWNLOAD_START, isForeground);
    }

    public void updateDownloadResState(boolean isForeground) {
        sendMsg(MSG_RES_DOWNLOADING, isForeground);
    }

    public void stopDownloadResTips() {
        sendMsg(MSG_RES_DOWNLOAD_END, true);
    }

    /**
     * 发送消息
     * @param msgWhat   消息码
     * @param isForeground  是否在前台
     */
    private void sendMsg(int msgWhat, boolean isForeground) {
        Message msg = new Message();
        msg.what = msgWhat;
        // Encodes the boolean as 1 or 0, matching the arg1 == 1 checks in handleMessage.
        msg.arg1 = (isForeground ? 1 : 0);
        sendMessage(msg);
    }

}
