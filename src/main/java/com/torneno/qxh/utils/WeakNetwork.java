/*
 * Sorts request latency into network-quality levels and plays a spoken tip for the poor ones. Each
 * call to checkWeakNetwork counts a request and records the sequence numbers of medium-latency
 * requests so it can detect four in a row. It then passes the resulting level to
 * actionWeakNetTips. The timeout tips share the static weakNetAudioLastTime, so across all
 * instances and the static playNetTimeOutAudio at most one plays per INTERVAL_TIPS. The counters
 * are per instance, so one instance should track one stream of requests.
 */
package com.torneno.qxh.utils;

import android.content.Context;

import com.torneno.qxh.constant.SysAudioConstant;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

import java.util.ArrayList;

public class WeakNetwork {

    private static final String TAG = WeakNetwork.class.getSimpleName();

    /**
     * Milliseconds between timeout tips, compared against System.currentTimeMillis through
     * TimeUtils.isExceedTime.
     */
    public static final long INTERVAL_TIPS = 13000;

    public static final int NETWORK_UNSTABLE = 1;

    public static final int NETWORK_LOW = 2;

    public static final int NETWORK_TIMEOUT = 3;

    public static final int NETWORK_LOWDATA = 4;

    public static final int NETWORK_NORMAL = 5;

    /**
     * Returned instead of NETWORK_TIMEOUT when an over-8s result does not play its tip.
     */
    public static final int NETWORK_TIMEOUT_NO_PLAY_VIDEO = 19;

    /**
     * Starts at 0, so the first tip is never held back.
     */
    public static long weakNetAudioLastTime = 0;
    private Context context;

    //检测网络状态变量
    private long requestNetTimes;
    private int netUnstableTimes;
    private ArrayList<Long> unstableNetNums;
    /**
     * Kept in a field because playOver8sAudio rewrites it after classification, and
     * checkWeakNetwork returns the rewritten value.
     */
    private int status;

    public WeakNetwork(Context context) {
        this.context = context;
        netUnstableTimes = 0;
        requestNetTimes = 0;
        unstableNetNums = new ArrayList<>();
    }

    // 网络检测
    public int checkWeakNetwork(long intervals) {

        status = NETWORK_NORMAL;
        // Reset whenever a slow response decides a non-normal level, so it numbers the requests
        // since the last reset.
        requestNetTimes += 1;
        if (intervals <= 2500) {// 满足条件的网络
            status = NETWORK_NORMAL;// 网络很好
        } else if (2500 < intervals && intervals <= 5000) {// 2.5s-5s网络不稳定
            if (unstableNetNums == null) {
                unstableNetNums = new ArrayList<>();
            }
            // Example: medium responses on requests 5, 6, 7 and 8 give 8 − 5 = 3, meaning
            // consecutive. Requests 2, 5, 6 and 7 give 5, so the oldest is dropped and 5, 6 and 7
            // wait for the next one.
            unstableNetNums.add(requestNetTimes);
            if (unstableNetNums.size() == 4) {
                // 网络不稳定:连续4次请求耗时都在2.5s到5s之间
                if (unstableNetNums.get(3) - unstableNetNums.get(0) == 3) {
                    unstableNetNums.clear();
                    requestNetTimes = 0;
                    status = NETWORK_UNSTABLE;// 提示用户当前网络不稳定
                } else {
                    // 继续检测
                    unstableNetNums.remove(0);
                    status = NETWORK_NORMAL;
                }
            } else {
                status = NETWORK_NORMAL;
            }
        } else if (5000 < intervals && intervals <= 8000) {// 网络慢,延迟大于5s小于等于8s
            // A slow or timed-out response breaks any run of medium responses, so the run and the
            // request count start over.
            unstableNetNums.clear();
            requestNetTimes = 0;
            status = NETWORK_LOW;// 提示用户当前网络慢
        } else {// 超过8S
            unstableNetNums.clear();
            requestNetTimes = 0;
            status = NETWORK_TIMEOUT;// 提示网络超时，多重试几次
        }

        // Must run before the return, because for NETWORK_TIMEOUT it may change status to
        // NETWORK_TIMEOUT_NO_PLAY_VIDEO.
        actionWeakNetTips(status);

        com.dravaren.basesdk.common.utils.LogUtils.d(TAG, "elapsedTime: " + intervals + "\tnetStatus: " + status);
        return status;
    }

    private void actionWeakNetTips(int netStatus) {
        switch (netStatus) {
            case NETWORK_UNSTABLE:
                // The unstable tip plays without the INTERVAL_TIPS throttle.
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_UNSTABLE);
                break;
            case NETWORK_LOW:
                playTimeOutAudio();
                break;
            case NETWORK_TIMEOUT:
                playOver8sAudio();
                break;
            default:
                break;
        }


    }

    private void playTimeOutAudio() {
        boolean isTimeAllowed = TimeUtils.isExceedTime(weakNetAudioLastTime, INTERVAL_TIPS);
        if (isTimeAllowed) {
            weakNetAudioLastTime = System.currentTimeMillis();
            // All other audio is stopped first so the tip is heard on its own.
            VTAudioCtrl.getInstance().stopAllAudios();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
        }

    }
    //8秒播特殊音频
    private void playOver8sAudio() {
        // The tip plays only if VTAudioCtrl reports isAllStopButBgm and the throttle allows it.
        // Otherwise nothing is interrupted, and the caller learns this from the changed status.
        if(VTAudioCtrl.getInstance().isAllStopButBgm() &&
                TimeUtils.isExceedTime(weakNetAudioLastTime, INTERVAL_TIPS)) {
            weakNetAudioLastTime = System.currentTimeMillis();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_TIMEOUT);
            status = NETWORK_TIMEOUT;
        }else{
            status = NETWORK_TIMEOUT_NO_PLAY_VIDEO;
        }
    }
    //网络超时
    public static boolean playNetTimeOutAudio(){
        // Uses the same gate as playOver8sAudio but a different sound, and returns whether it
        // played. Because it shares weakNetAudioLastTime, it also restarts the throttle for the
        // instance methods.
        if(VTAudioCtrl.getInstance().isAllStopButBgm() &&
                TimeUtils.isExceedTime(weakNetAudioLastTime, INTERVAL_TIPS)) {
            weakNetAudioLastTime = System.currentTimeMillis();
            VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_HTTPERROR_NPAGETIMEOUT);
            return true;
        }
        return false;
    }
}
