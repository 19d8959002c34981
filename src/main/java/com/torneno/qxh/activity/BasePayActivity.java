/*
 * Base for payment screens. It polls on the main thread by running the subclass's
 * handleIntervalEvent at a fixed interval, reports failures in a reusable result dialog, shows a
 * loading dialog, and returns to BRMainU3dActivity with a pay-back code. startIntervalReq begins
 * polling, and clearHandlerEvent or onDestroy stops it. lifeStatus follows resume and pause so
 * subclasses can check canUpdateUi before touching views. The orientation seen in onCreate is
 * locked again on every resume through a one-shot flag.
 */
package com.torneno.qxh.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.torneno.qxh.R;
import com.torneno.qxh.constant.OrderState;
import com.torneno.qxh.constant.PayConstants;
import com.torneno.qxh.fragment.dialog.LoadingFragment;
import com.torneno.qxh.fragment.dialog.PayResultDialogFragment;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.ScreenUtil;
import com.dravaren.basesdk.VTBaseSDKManager;

import me.jessyan.autosize.internal.CustomAdapt;

/**
 * 支付基类
 *
 */
public abstract class BasePayActivity extends AppCompatActivity implements PayResultDialogFragment.ClickListener, CustomAdapt {
    public final String TAG = getClass().getSimpleName();

    public static final String INTENT_KEY_PAY_BACK = "INTENT_KEY_PAY_BACK";

    public static final int INTERVAL_TIME = 2000;
    public static final int INTERVAL_TIME_LONG = 5000;
    /**
     * Ten minutes in milliseconds: 1000 × 60 × 10 = 600000.
     */
    public static final int CODE_EXPIRED_TIME = 1000 * 60 * 10;
    protected static final int LIFE_STATE_ONRESUME = 3;
    protected static final int LIFE_STATE_ONPAUSE = 4;
    protected static final int LIFE_STATE_ONDESTORY = 5;

    private Handler intervalHandler;
    private SendDataRunnable sendDataRunnable;
    private int intervalTime;

    private PayResultDialogFragment payResultDialogFragment;

    /**
     * Called on the main thread once per polling tick by SendDataRunnable; if it throws, the
     * polling loop ends.
     */
    abstract void handleIntervalEvent();

    protected int lifeStatus;
    private boolean isOnPause;
    private boolean isLand;
    private LoadingFragment mLoadingFragment;

    /**
     * AutoSize design size: because isBaseOnWidth is false, the screen height is treated as 360 dp
     * in landscape and 640 dp in portrait.
     */
    @Override
    public float getSizeInDp() {
        return ScreenUtil.isLand(this) ? 360 : 640;
    }

    @Override
    public boolean isBaseOnWidth() {
        return false;
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once, so every later onResume locks the activity to the orientation it had when
        // it was created.
        isLand = ScreenUtil.isLand(this);

    }

    /**
     * Clearing first keeps only one chain of SendDataRunnable posts alive, so a second call
     * restarts polling instead of doubling it. The Handler binds to the calling thread's looper,
     * and the first tick runs at once, not after the interval.
     */
    public void startIntervalReq() {
        clearHandlerEvent();
        if (intervalHandler == null) {
            intervalHandler = new Handler();
        }
        if (sendDataRunnable == null) {
            sendDataRunnable = new SendDataRunnable();
        }
        intervalHandler.post(sendDataRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VTBaseSDKManager.getInstance().attach(this);
        lifeStatus = LIFE_STATE_ONRESUME;

        // The private overload opens the one-shot flag, so the public override below lets this
        // single request through.
        if (isLand) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, true);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        VTBaseSDKManager.getInstance().detach();
        lifeStatus = LIFE_STATE_ONPAUSE;

    }

    /**
     * True only between onResume and onPause.
     */
    protected boolean canUpdateUi() {
        return lifeStatus == LIFE_STATE_ONRESUME;
    }


    private boolean canRequestOrientation = false;

    private void setRequestedOrientation(int requestOrientation, boolean canRequest) {
        canRequestOrientation = canRequest;
        LogUtils.d(TAG, requestOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "横屏" : "竖屏");
        setRequestedOrientation(requestOrientation);
    }

    /**
     * The flag is cleared after one forwarded request, so any request that does not come through
     * the private overload is dropped.
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        //只处理内部发起的一次方向请求，其余忽略
        if (canRequestOrientation) {
            super.setRequestedOrientation(requestedOrientation);
            canRequestOrientation = false;
        }
    }


    /**
     * The value is read at the next reschedule; 0 makes SendDataRunnable fall back to
     * INTERVAL_TIME (2000 ms).
     */
    public void setIntervalTime(int intervalTime) {

        this.intervalTime = intervalTime;
    }

    public class SendDataRunnable implements Runnable {

        @Override
        public void run() {
            // The next tick is scheduled only after handleIntervalEvent returns. If it throws,
            // postDelayed is skipped and the exception is only logged, so polling stops until
            // startIntervalReq is called again.
            try {
                handleIntervalEvent();
                if (intervalTime == 0) {
                    intervalTime = INTERVAL_TIME;
                }
                intervalHandler.postDelayed(this, intervalTime);
            } catch (Exception e) {
                LogUtils.e(TAG, e.getLocalizedMessage());
            }

        }
    }

    public void clearHandlerEvent() {
        if (intervalHandler != null) {
            intervalHandler.removeCallbacksAndMessages(null);
        }
    }

    public void backToMain(int payBack) {
        Intent intent = new Intent(this, BRMainU3dActivity.class);
        intent.putExtra(INTENT_KEY_PAY_BACK, payBack);
        startActivity(intent);
        finish();
    }

    public void showResult(boolean result, String errorMsg) {
        if (result) {
            backToMain(PayConstants.PAY_BACK_TO_PAY_SUCCESS);
        } else {
            // The dialog is reused: first the cached field, then one the fragment manager already
            // holds under the class-name tag, and only then a new instance.
            if (payResultDialogFragment == null) {
                payResultDialogFragment = (PayResultDialogFragment) getSupportFragmentManager().findFragmentByTag(PayResultDialogFragment.class.getSimpleName());
                if (payResultDialogFragment == null) {
                    payResultDialogFragment = new PayResultDialogFragment();
                }
            }
            payResultDialogFragment.setClickListener(this);
            payResultDialogFragment.setTitle(getString(R.string.dialog_pay_failure));
            String content = !TextUtils.isEmpty(errorMsg) ? errorMsg : getString(R.string.dialog_pay_failure_content);
            payResultDialogFragment.setContent(content);
            // If the dialog is already added, only its title and content change, so repeated
            // failures update one dialog instead of stacking several.
            if (!payResultDialogFragment.isAdded()) {
                payResultDialogFragment.show(getSupportFragmentManager(), PayResultDialogFragment.class.getSimpleName());
            } else {
                payResultDialogFragment.setTvTitle(getString(R.string.dialog_pay_failure));
                payResultDialogFragment.setTvContent(content);
            }
        }
    }

    public void showLoading() {
        // A null field gets a new fragment. Otherwise the field is replaced by the tag lookup, and
        // if that finds nothing (for example, the earlier fragment was dismissed and removed), a
        // new one is made as well.
        if (mLoadingFragment == null
                || (mLoadingFragment = (LoadingFragment) getSupportFragmentManager().findFragmentByTag(LoadingFragment.class.getSimpleName())) == null) {
            mLoadingFragment = new LoadingFragment();
        }
        if (!mLoadingFragment.isAdded())
            mLoadingFragment.show(getSupportFragmentManager(), LoadingFragment.class.getSimpleName());
    }

    public void dismissLoading() {
        // Only a dialog that is currently showing is dismissed; with no loading shown, this does
        // nothing.
        if (mLoadingFragment != null && mLoadingFragment.getDialog() != null && mLoadingFragment.getDialog().isShowing()) {
            mLoadingFragment.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the handler's callbacks keeps queued ticks from calling handleIntervalEvent
        // after destruction.
        clearHandlerEvent();
        dismissLoading();
    }

    @Override
    public void onOk(boolean retry) {
        // When retry is true, this method leaves the dialog as it is.
        if (!retry) {
            if (payResultDialogFragment != null) {
                payResultDialogFragment.dismiss();
            }
        }
    }

    /**
     * Returns false only for the ANORMAL order state, leaving that case to the caller; every other
     * code is handled here and returns true. A known OrderState other than ANORMAL shows its
     * getCnMsg text in the failure dialog. ERROR_CODE_OTHER_DEVICE_LOGIN returns to
     * BRMainU3dActivity with PAY_BACK_TO_LOGINOUT. Any other unknown code shows the network error
     * text.
     */
    protected boolean handlePayError(int code, String errMsg) {
        OrderState orderState = OrderState.getOrderState(code);
        if (orderState != null) {
            if (orderState.getCode() == OrderState.ANORMAL.getCode()) {
                return false;
            }
            showResult(false, orderState.getCnMsg());
            return true;
        } else {
            int errCode = code;
            if (errCode == PayConstants.ERROR_CODE_OTHER_DEVICE_LOGIN) {
                LogUtils.d(TAG, "code:" + code + ", errMsg:" + errMsg);
                backToMain(PayConstants.PAY_BACK_TO_LOGINOUT);
                return true;
            }
        }

        //其他错误，网络错误等
        showResult(false, "网络错误");
        return true;
    }
}
