/*
 * Shows an advert dialog over a given activity. The constructor makes one AdvertDialogFragment,
 * and setDialogListener forwards a listener to that same instance. showAdvertDialog stamps the
 * current time in shared preferences, then shows the dialog with its class simple name as the tag.
 */
package com.torneno.qxh.feature;

import androidx.appcompat.app.AppCompatActivity;

import com.torneno.qxh.fragment.dialog.AdvertDialogFragment;
import com.torneno.qxh.listener.IDialogListener;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.SharedPrefsUtil;

public class SquirrelBox {
    private static final String TAG = SquirrelBox.class.getSimpleName();
    private AppCompatActivity mActivity;
    private AdvertDialogFragment mAdvertDialog;

    public SquirrelBox(AppCompatActivity activity) {
        this.mActivity = activity;
        mAdvertDialog = new AdvertDialogFragment();
    }

    public boolean canShowAdvertDialog() {
        SharedPrefsUtil.getAdvertShowTick(mActivity);
        return false;
    }

    public void showAdvertDialog() {
        LogUtils.d(TAG, "");
        // The stamp is written before show, so it is saved even if show throws.
        SharedPrefsUtil.setAdvertShowTick(mActivity, System.currentTimeMillis());
        mAdvertDialog.show(mActivity.getSupportFragmentManager(), AdvertDialogFragment.class.getSimpleName());
    }

    public void setDialogListener(IDialogListener l) {
        mAdvertDialog.setDialogListener(l);
    }

    private static int diffDaysByMs(long curMs, long savedMs) {
        return (int) ((curMs - savedMs) / (24 * 3600_000));
    }
}
