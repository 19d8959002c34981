/*
 * Bridges Android call-state callbacks to a single app callback. When the system invokes
 * onCallStateChanged, the state is logged and passed to the IPhoneStatsChangeListener given at
 * construction, and the incoming number is not passed on. Service-state changes are only logged.
 */
package com.torneno.qxh.utils;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.util.Log;

public class VTPhoneStateListener extends PhoneStateListener {

    private static final String TAG = VTPhoneStateListener.class.getSimpleName();

    /**
     * These three values match TelephonyManager's CALL_STATE_IDLE, CALL_STATE_RINGING and
     * CALL_STATE_OFFHOOK, so the switch below compares the system state directly.
     */
    public final static int CALL_STATE_IDLE = 0; //空闲
    public final static int CALL_STATE_RINGING = 1; //振铃
    public final static int CALL_STATE_OFFHOOK = 2; //通话中

    private Context mContext;
    /**
     * May be null; in that case call-state changes are logged but not forwarded.
     */
    private IPhoneStatsChangeListener mListener;


    public interface IPhoneStatsChangeListener {
        void onCallStateChanged(int state);
    }

    public VTPhoneStateListener(Context context, IPhoneStatsChangeListener onVtPhoneStatsChangeListener){
        this.mContext = context;
        this.mListener = onVtPhoneStatsChangeListener;
    }

    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        super.onServiceStateChanged(serviceState);
        LogUtils.d(TAG,"<onServiceStateChanged> state: " + serviceState);
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        Log.d(TAG,"<onCallStateChanged> state: " + state + ", incomingNumber: " + incomingNumber);

        // The switch only logs; any other state value passes through untouched and is still
        // forwarded below.
        switch (state) {
            case CALL_STATE_IDLE:
                LogUtils.d(TAG, "CALL_STATE_IDLE");
                break;
            case CALL_STATE_RINGING:
                LogUtils.d(TAG, "CALL_STATE_RINGING");
                break;
            case CALL_STATE_OFFHOOK:
                LogUtils.d(TAG, "CALL_STATE_OFFHOOK");
                break;
        }

        if(mListener != null) {
            mListener.onCallStateChanged(state);
        }
    }
}
