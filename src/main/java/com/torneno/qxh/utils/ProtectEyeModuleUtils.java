package com.torneno.qxh.utils;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.Nullable;

import com.torneno.qxh.R;

import java.lang.ref.WeakReference;

/**
 * Eye-protection mode: while it is on, the cover view (R.id.translate) shows and darkens the
 * screen, a touch hides it again and it comes back after DARK_DELAY_MS without a touch. The mode
 * is kept in SharedPrefsUtil.
 */
public class ProtectEyeModuleUtils {

    private static final String TAG = ProtectEyeModuleUtils.class.getSimpleName();

    private static final long DARK_DELAY_MS = 15000;
    private static final int COLOR_DARK = 0xB3000000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDarkRunnable = () -> showDark(true);
    private WeakReference<View> mViewBg = new WeakReference<>(null);
    private boolean mOpenEyeMode = false;

    private static final class Holder {
        private static final ProtectEyeModuleUtils INSTANCE = new ProtectEyeModuleUtils();
    }

    public static ProtectEyeModuleUtils getInstance() {
        return Holder.INSTANCE;
    }

    private ProtectEyeModuleUtils() {
    }

    public void setViewBg(View viewBg) {
        mViewBg = new WeakReference<>(viewBg);
    }

    /**
     * Sets the mode that was read from the settings, with the screen lit until the delay runs out.
     */
    public void openWindowLight(Activity activity, View viewBg, boolean openEyeMode) {
        setViewBg(viewBg);
        mOpenEyeMode = openEyeMode;
        lightUp(activity);
    }

    /**
     * A touch on the screen: lights it up and, in eye-protection mode, restarts the delay. A null
     * view keeps the cover view already known.
     */
    public void touchWindow(Activity activity, @Nullable View viewBg) {
        if (viewBg != null) {
            setViewBg(viewBg);
        }
        if (mOpenEyeMode) {
            lightUp(activity);
        }
    }

    /**
     * Turns eye-protection mode on and darkens the screen at once.
     */
    public void switchDark(Activity activity) {
        mOpenEyeMode = true;
        SharedPrefsUtil.setOpenEyeMode(activity, true);
        mHandler.removeCallbacks(mDarkRunnable);
        findViewBg(activity);
        showDark(true);
    }

    /**
     * Turns eye-protection mode off and lights the screen.
     */
    public void closeOpenEyeMode(Activity activity) {
        mOpenEyeMode = false;
        SharedPrefsUtil.setOpenEyeMode(activity, false);
        lightUp(activity);
    }

    private void lightUp(Activity activity) {
        mHandler.removeCallbacks(mDarkRunnable);
        findViewBg(activity);
        showDark(false);
        if (mOpenEyeMode) {
            mHandler.postDelayed(mDarkRunnable, DARK_DELAY_MS);
        }
    }

    private void findViewBg(@Nullable Activity activity) {
        if (mViewBg.get() == null && activity != null) {
            View view = activity.findViewById(R.id.translate);
            if (view != null) {
                setViewBg(view);
            }
        }
    }

    private void showDark(boolean dark) {
        View view = mViewBg.get();
        if (view == null) {
            LogUtils.d(TAG, "no cover view");
            return;
        }
        view.setBackgroundColor(dark ? COLOR_DARK : Color.TRANSPARENT);
        view.setVisibility(dark ? View.VISIBLE : View.GONE);
    }
}
