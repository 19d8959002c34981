/*
 * Turns network availability, connection type and a round-trip time in milliseconds into an icon,
 * a text colour and a label for a signal indicator. The constructor keeps the two views and
 * creates a NetworkMonitor; each showSignalState call asks that monitor for the current state,
 * picks resources, and passes them to showSignalStateView. If either view is null, nothing is
 * drawn.
 */
package com.torneno.qxh.fragment;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.torneno.qxh.R;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.NetworkMonitor;

public class SignalState {

    /** The Constant TAG. */
    private final static String TAG = "SignalState";

    /** The mContext. */
    private Context mContext;
    /** The mImageView.*/
    private ImageView mImageView;
    /** The mTextView. */
    private TextView mTextView;
    /** The mNetworkMonitor. */
    private NetworkMonitor mNetworkMonitor;

    /**
     * Instantiates a new signal state.
     * @param context
     * @param imageView
     * @param textView
     */
    public SignalState(@NonNull Context context, ImageView imageView, TextView textView) {
        this.mContext = context;
        this.mImageView = imageView;
        this.mTextView = textView;
        mNetworkMonitor = new NetworkMonitor(context);
    }

    /**
     * show signal
     *
     * @param imageResource
     * @param textColor
     * @param text
     */
    private void showSignalStateView(int imageResource, int textColor, String text) {
        // Both views are needed; if either one is null the update is dropped without any notice.
        if (mImageView == null || mTextView == null) {
            return;
        }
        mImageView.setImageResource(imageResource);
        // textColor is a colour resource id, resolved to an actual colour here.
        mTextView.setTextColor(mContext.getResources().getColor(textColor));
        mTextView.setText(text);
    }

    /**
     * show signal state
     *
     * @param time preferred time of "ms", used when not 0
     * @param rtime return time of "ms"
     */
    public void showSignalState(long time, long rtime) {
        // A non-zero time takes priority over rtime; for example time 0 and rtime 450 give 450,
        // which falls in the yellow band.
        long realRTime = 0;
        if (time != 0) {
            realRTime = time;
        } else {
            realRTime = rtime;
        }
        // A network type outside 0 to 4 matches no case, so these starting values are passed on
        // unchanged.
        String text = "";
        int color = 0;
        int imageResource = 0;
        // Unavailability is checked first, so the network type is only read when a network is
        // available.
        if (!mNetworkMonitor.checkNetworkAvailable()) {
            text = "无信号";
            color = R.color.tv_signal_value_nolink;
            imageResource = R.mipmap.previewfrag_ic_unlink;
            LogUtils.d(TAG, "network not available");
        } else {
            int currentNetType = mNetworkMonitor.getCurrentNetType();
            switch (currentNetType) {
                case 0:
                    // 无信号
                    text = "无信号";
                    color = R.color.tv_signal_value_nolink;
                    imageResource = R.mipmap.previewfrag_ic_unlink;
                    LogUtils.d(TAG, "network type : unknow");
                    break;
                case 1:
                    // Wifi
                    if (realRTime <= 300) {
                        color = R.color.tv_signal_value_green;
                        imageResource = R.mipmap.previewfrag_ic_wifi_signal_green;
                    } else if (realRTime <= 1000) {
                        color = R.color.tv_signal_value_yellow;
                        imageResource = R.mipmap.previewfrag_ic_wifi_signal_yellow;
                    } else {
                        color = R.color.tv_signal_value_red;
                        imageResource = R.mipmap.previewfrag_ic_wifi_signal_red;
                    }
                    // The label is the chosen time put into the network_signal_time_ms format
                    // string.
                    text = String.format(mContext.getResources().getString(R.string.network_signal_time_ms), realRTime);
                    LogUtils.d(TAG, "network type : wifi , transmissionTime:"+ text);
                    break;

                // Types 2, 3 and 4 share the non-Wi-Fi icons and the same bands; the log line
                // writes the type number followed by G.
                case 2:
                case 3:
                case 4:
                    if (realRTime <= 300) {
                        color = R.color.tv_signal_value_green;
                        imageResource = R.mipmap.previewfrag_ic_signal_green;
                    } else if (realRTime <= 1000) {
                        color = R.color.tv_signal_value_yellow;
                        imageResource = R.mipmap.previewfrag_ic_signal_yellow;
                    } else {
                        color = R.color.tv_signal_value_red;
                        imageResource = R.mipmap.previewfrag_ic_signal_red;
                    }
                    text = String.format(mContext.getResources().getString(R.string.network_signal_time_ms), realRTime);
                    LogUtils.d(TAG, "network type : "+ currentNetType +"G , transmissionTime:" + text);
                    break;
            }
        }

        showSignalStateView(imageResource, color, text);
    }
}
