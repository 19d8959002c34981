/*
 * Plays spoken prompts about lost network and repeats them on a timer, with every state change
 * passing through this handler's own message queue. When the network is off at startup, the prompt
 * plays at once and then every 15 s. After a disconnect, a different prompt plays at once and then
 * every 12 s. stopNetDisconnectTips cancels both repeat loops. Each start message removes its
 * pending loop before scheduling a new one, so at most one loop of each kind is queued.
 */
package com.torneno.qxh.audiotips;

import android.os.Handler;
import android.os.Message;

import com.torneno.qxh.constant.SysAudioConstant;
import com.torneno.qxh.utils.LogUtils;
import com.dravaren.vtbrsdk.audio.VTAudioCtrl;

public class AppAudioTips extends Handler {

    private static final String TAG = AppAudioTips.class.getSimpleName();
    private static final int PER_SECOND = 1000;
    /**
     * 15000 ms between repeats of the startup no-network prompt.
     */
    private static final int INTERVAL_STARTUP_NETWORK_OFF = 15 * PER_SECOND;
    /**
     * Used as the repeat interval of the disconnect prompt: 12000 ms.
     */
    private static final int TIMEOUT_NETWORK_DISCONNECT = 12 * PER_SECOND;
    private static final int MSG_NETWORK_AVAILABLE = 1001;
    private static final int MSG_NETWORK_DISCONNECT = 1002;
    private static final int MSG_NETWORK_DISCONNECT_LOOP = 1003;
    private static final int MSG_STARTUP_NETWORK_OFF = 1004;
    private static final int MSG_STARTUP_NETWORK_OFF_LOOP = 1005;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_STARTUP_NETWORK_OFF:
                LogUtils.w(TAG, "MSG_STARTUP_NETWORK_OFF");
                // Dropping any queued loop first means a second startNoNetTips call restarts the
                // 15 s countdown instead of adding a second loop.
                removeMessages(MSG_STARTUP_NETWORK_OFF_LOOP);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_NETWORK_OFF);
                sendEmptyMessageDelayed(MSG_STARTUP_NETWORK_OFF_LOOP, INTERVAL_STARTUP_NETWORK_OFF);
                break;
            case MSG_STARTUP_NETWORK_OFF_LOOP:
                LogUtils.w(TAG, "MSG_STARTUP_NETWORK_OFF_LOOP");
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_STARTUP_NETWORK_OFF);
                sendEmptyMessageDelayed(MSG_STARTUP_NETWORK_OFF_LOOP, INTERVAL_STARTUP_NETWORK_OFF);
                break;
            // Only pending loops are removed. Audio already playing is not stopped, and a start
            // message queued after this one starts its loop again.
            case MSG_NETWORK_AVAILABLE:
                LogUtils.d(TAG, "MSG_NETWORK_AVAILABLE");
                removeMessages(MSG_NETWORK_DISCONNECT_LOOP);
                removeMessages(MSG_STARTUP_NETWORK_OFF_LOOP);
                break;
            case MSG_NETWORK_DISCONNECT:
                LogUtils.w(TAG, "MSG_NETWORK_DISCONNECT play disconnection audio");
                // Same single-loop rule as the startup case. The next tick is queued before the
                // prompt plays.
                removeMessages(MSG_NETWORK_DISCONNECT_LOOP);
                sendEmptyMessageDelayed(MSG_NETWORK_DISCONNECT_LOOP, TIMEOUT_NETWORK_DISCONNECT);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DISCONNECTION);
                break;
            case MSG_NETWORK_DISCONNECT_LOOP:
                LogUtils.d(TAG, "MSG_NETWORK_DISCONNECT_LOOP play disconnection audio");
                // Each tick reschedules itself, so the prompt repeats every 12 s until
                // MSG_NETWORK_AVAILABLE removes it.
                sendEmptyMessageDelayed(MSG_NETWORK_DISCONNECT_LOOP, TIMEOUT_NETWORK_DISCONNECT);
                VTAudioCtrl.getInstance().playSysAudio(SysAudioConstant.SYS_NETWORK_DISCONNECTION);
                break;
            default:
                break;
        }
    }

    public void startNoNetTips() {
        // 刚启动时没网,开始计时
        sendEmptyMessage(MSG_STARTUP_NETWORK_OFF);
    }

    public void startNetDisconnectTips() {
        sendEmptyMessage(MSG_NETWORK_DISCONNECT);
    }

    public void stopNetDisconnectTips() {
        sendEmptyMessage(MSG_NETWORK_AVAILABLE);
    }
}
