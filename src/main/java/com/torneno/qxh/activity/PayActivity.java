/*
 * Shows a QR code for paying a cloud order with WeChat (pay type 3) or Alipay (pay type 4), then
 * watches the order until it is paid, times out or fails. onCreate reads the price, pay type and
 * order id from the intent and asks the SDK for a pay code. It then finds the views. The returned
 * code is encoded into a bitmap off the main thread. Once encoding finishes or fails, polling of
 * the order state and a 600-second countdown begin; the countdown closes the screen when it runs
 * out. Both polling and the pay-complete button query the order state and report success once it
 * reads DELIVER.
 */
package com.torneno.qxh.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gyf.immersionbar.ImmersionBar;
import com.torneno.qxh.R;
import com.torneno.qxh.utils.AntiShakeUtils;
import com.torneno.qxh.view.zxing.QRCodeEncoder;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.service.paycloud.callback.OrderStateCallback;
import com.dravaren.basesdk.service.paycloud.callback.PayCodeOrderInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.PreOrderCallback;
import com.dravaren.basesdk.service.paycloud.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * @description: 微信支付宝二维码支付
 */
public class PayActivity extends BasePayActivity {
    /**
     * Extra keys callers use to start this screen: the pay type is an int (3 or 4), the price a
     * double and the cloud order id a string.
     */
    public static final String INTENT_KEY_CODE_TYPE = "INTENT_KEY_CODE_TYPE";
    public static final String INTENT_KEY_PRICE = "INTENT_KEY_PRICE";
    public static final String INTENT_KEY_CLOUD_ORDER_ID = "INTENT_KEY_CLOUD_ORDER_ID";

    /**
     * 订单id
     */
    private String orderId;
    /**
     * 支付类型
     */
    private int payType;
    private TextView tvMoney;
    private ImageView ivCode;
    /**
     * 支付完成按钮
     */
    private TextView tvPay;
    /**
     * 显示提示，请使用微信或支付宝扫码支付
     */
    private TextView tvPayType;
    private ImageView ivPay;
    /**
     * 二维码地址
     */
    private String codeContent;
    /**
     * 上次请求时间
     */
    private long startReqTime;
    private TextView tvTime;
    /**
     * 倒计时
     */
    private Disposable countDownDisposable;
    /**
     * 生成二维码图片
     */
    private Disposable codeBitmapDiaposable;

    /**
     * Read from the intent; it is -1 when the extra is missing, and setMoney then shows "-1.0".
     */
    private double money;

    /**
     * Set only after an order-state query returns DELIVER; completedPay then shows the success
     * result instead of querying again.
     */
    private boolean isCompletedPay;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);

        // init runs before initView, so the pay-code request is sent before ivCode and the other
        // views are looked up.
        init();
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init() {
        if (getIntent() != null) {
            money = getIntent().getDoubleExtra(INTENT_KEY_PRICE, -1);
            // A missing pay type becomes -1, which getPayCodeInfo ignores, so no QR code, polling
            // or countdown is started.
            payType = getIntent().getIntExtra(INTENT_KEY_CODE_TYPE, -1);
            orderId = getIntent().getStringExtra(INTENT_KEY_CLOUD_ORDER_ID);
        }

        getPayCodeInfo();
    }


    private void initView() {
        ImmersionBar.with(this)
                .fitsSystemWindows(true)
                .fullScreen(true)
                .statusBarDarkFont(true, 0.5f)
                .statusBarColor("#ffffd800")
                .init();
        tvMoney = findViewById(R.id.tv_money);
        ivCode = findViewById(R.id.iv_code);
        tvPay = findViewById(R.id.tv_pay);
        tvPayType = findViewById(R.id.tv_pay_type);
        ivPay = findViewById(R.id.iv_pay);

        // Any pay type other than 4, including the -1 default, gets the WeChat prompt and icon.
        if (payType == 4) {
            tvPayType.setText("请使用支付宝扫一扫");
            ivPay.setImageResource(R.mipmap.ic_alipay);
        } else {
            tvPayType.setText("请使用微信扫一扫");
            ivPay.setImageResource(R.mipmap.ic_wx);
        }

        tvPay.setOnClickListener(view -> {
            // Clicks are run through AntiShakeUtils so that rapid taps do not send duplicate
            // order-state queries.
            if (!AntiShakeUtils.isInvalidClick(view)) {
                completedPay();
            }
        });

        tvTime = findViewById(R.id.tv_time);
        setMoney(money);
    }

    /**
     * 获取二维码信息
     */
    private void getPayCodeInfo() {
        // Polling and the countdown are started only from setCodeBitmap, so a pay type other than
        // 3 or 4 leaves the screen idle.
        switch (payType) {
            case 3:
                // 微信
                payCodeWx();
                break;
            case 4:
                // 支付宝
                payCodeAliPay();
                break;
            default:
                break;
        }

    }

    /**
     * 设置支付金额
     */
    private void setMoney(double money) {
        // Uses Java's default double formatting, so 10 shows as "10.0" and 12.5 as "12.5".
        tvMoney.setText(money + "");
    }


    /**
     * wx支付
     */
    private void payCodeWx() {

        VTBaseSDKManagerExt.getInstance().weChatCodePay(orderId, new PayCodeOrderInfoCallback() {
            @Override
            public void onPayCodeOrderInfoSuccess(PayCodeOrderInfoEntity payCodeOrderInfoEntity) {
                // A null entity or a missing WeChat part is dropped silently, and the QR code,
                // polling and countdown do not start.
                if (payCodeOrderInfoEntity != null && payCodeOrderInfoEntity.getWeChatPayBack() != null) {
                    initPayCode(payCodeOrderInfoEntity.getWeChatPayBack().getCode_url());
                }
            }

            @Override
            public void onPayCodeOrderInfoFail(int errorCode, String errorMsg) {
                handlePayError(errorCode, errorMsg);
            }
        });
    }


    /**
     * 支付宝支付
     */
    private void payCodeAliPay() {
        VTBaseSDKManagerExt.getInstance().aliCodePay(orderId, new PreOrderCallback() {
            @Override
            public void onPreOrderSuccess(PreOrderInfoEntity preOrderInfoEntity) {
                if (preOrderInfoEntity != null) {
                    // The Alipay response is passed straight to the encoder; a null value is
                    // replaced with placeholder text inside setCodeBitmap.
                    initPayCode(preOrderInfoEntity.getAliPayBack());
                }
            }

            @Override
            public void onPreOrderFailure(int i, String s) {
                handlePayError(i, s);
            }
        });

    }


    /**
     * 设置二维码地址
     */
    private void initPayCode(String url) {
        setCodeBitmap(url);
    }

    /**
     * 生成二维码图片
     */
    private void setCodeBitmap(String url) {
        // If the image view is not yet assigned, the method returns before encoding, and polling
        // and the countdown are not started.
        if (ivCode == null) {
            return;
        }

        PayActivity payActivity = this;
        codeBitmapDiaposable = Observable.create((ObservableOnSubscribe<String>) e -> {
            e.onNext(url);
        })
                .subscribeOn(Schedulers.newThread())
                .map(new Function<String, Bitmap>() {
                    @Override
                    public Bitmap apply(String codeContent) throws Exception {
                        if (codeContent == null) {
                            codeContent = "invalid url";
                        }
                        // Encoding runs only when the content differs from the last stored
                        // codeContent; an unchanged content skips encoding and yields null, which
                        // RxJava delivers as an error, handled below like a failed encoding.
                        if (!codeContent.equals(payActivity.codeContent)) {
                            payActivity.codeContent = codeContent;
                            // The QR bitmap is sized to the image view's current width.
                            return QRCodeEncoder.syncEncodeQRCode(codeContent,
                                    ivCode.getWidth());
                        }

                        return null;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    if (bitmap != null) {
                        ivCode.setImageBitmap(bitmap);
                    } else {
                        showResult(false, "无效的二维码");
                    }
                    startIntervalReq();
                    countDown();
                }, throwable -> {
                    showResult(false, "无效的二维码");
                    startIntervalReq();
                    countDown();
                });
    }

    /**
     * 支付完成click
     */
    private void completedPay() {
        // Reached again through the recursive call after a DELIVER result, which sets the flag
        // first so the second call only shows success.
        if (isCompletedPay) {
            // 支付完成，支付Success
            showResult(true, null);
        } else {
            if (!TextUtils.isEmpty(orderId)) {
                VTBaseSDKManagerExt.getInstance().getOrderState(orderId, new OrderStateCallback() {
                    @Override
                    public void onGetOrderStateSuccess(PayOrderStatusEntity payOrderStatusEntity) {
                        if (payOrderStatusEntity != null) {
                            String payStatusReq = payOrderStatusEntity.getResult().toUpperCase();
                            // Status strings are compared after upper-casing, so a lower-case
                            // "deliver" also counts as paid.
                            if ("DELIVER".equals(payStatusReq)) {
                                // 支付成功
                                clearHandlerEvent();
                                dismissLoading();
                                isCompletedPay = true;
                                completedPay();
                            } else if ("NO_SHIPPED".equals(payStatusReq)) {
                                // 支付中
                                showLoading();
                            } else if ("PAYMENT_TIMEOUT".equals(payStatusReq)) {
                                // 支付超时
                                clearHandlerEvent();
                                dismissLoading();
                                showResult(false, null);
                            } else {
                                // 其他状态
                                clearHandlerEvent();
                                dismissLoading();
                                showResult(false, null);
                            }
                        }
                    }

                    @Override
                    public void onGetOrderStateFail(int i, String s) {
                        // When handlePayError reports that it has not handled the code, the loader
                        // is shown and the wait continues; otherwise polling is stopped.
                        if (!handlePayError(i, s)) {
                            showLoading();
                        } else {
                            // 错误码已经提示
                            clearHandlerEvent();
                            dismissLoading();
                        }
                    }
                });
            }
        }
    }

    /**
     * 轮询支付状态
     */
    @Override
    void handleIntervalEvent() {
        // startReqTime starts at 0, so the first event always passes this check and sets the
        // interval to 5000 ms; later events switch only after a gap of over 60 s.
        if ((System.currentTimeMillis() - startReqTime) > 60 * 1000) {
            // 距上次请求超过1分钟，轮询时间改为 5s
            setIntervalTime(5000);
        }

        startReqTime = System.currentTimeMillis();

        // 轮询支付状态
        if (!TextUtils.isEmpty(orderId)) {
            VTBaseSDKManagerExt.getInstance().getOrderState(orderId, new OrderStateCallback() {
                @Override
                public void onGetOrderStateSuccess(PayOrderStatusEntity payOrderStatusEntity) {
                    if (payOrderStatusEntity != null) {
                        String payStatusReq = payOrderStatusEntity.getResult().toUpperCase();
                        if ("DELIVER".equals(payStatusReq)) {
                            // 支付成功
                            clearHandlerEvent();
                            dismissLoading();
                            isCompletedPay = true;
                            completedPay();
                        } else if ("NO_SHIPPED".equals(payStatusReq)) {
                            // 支付中
                            completedPay();
                        } else if ("PAYMENT_TIMEOUT".equals(payStatusReq)) {
                            // 支付超时
                            clearHandlerEvent();
                            dismissLoading();
                            showResult(false, null);
                        } else {
                            // 其他状态
                            clearHandlerEvent();
                            dismissLoading();
                            showResult(false, null);
                        }
                    }
                }

                @Override
                public void onGetOrderStateFail(int i, String s) {
                    // Failures not handled by handlePayError are ignored here, and polling goes
                    // on.
                    if (handlePayError(i, s)) {
                        // 错误码已经提示
                        clearHandlerEvent();
                        dismissLoading();
                    }
                }
            });
        }
    }

    /**
     * back click
     */
    public void back(View view) {
        finish();
    }


    /**
     * 倒计时
     */
    private void countDown() {

        PayActivity payActivity = this;
        // The counter emits 0 to 600, which the map turns into the remaining seconds 600 down to
        // 0; after the value 0 the stream completes.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(600L + 1)
                .map(aLong -> 600L - aLong)
                .subscribeOn(Schedulers.computation())
                .doOnSubscribe(disposable -> {
                    // 订阅信息
                    payActivity.countDownDisposable = disposable;
                    // Shows "10：00" at once, before the first tick arrives on the main thread.
                    tvTime.setText(getCountDownTime(600L));
                })
                //在主线程更新状态
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Long number) {
                        // Ticks are skipped while canUpdateUi reports that the UI should not be
                        // touched, but the count keeps running.
                        if (tvTime != null && canUpdateUi()) {
                            String currentTime = getCountDownTime(number);
                            tvTime.setText(currentTime);
                        }

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {
                        if (tvTime != null) {
                            tvTime.setText("0:00");
                        }
                        // When the 600 seconds run out, the screen closes even if payment is still
                        // pending.
                        finish();
                    }
                });

    }

    /**
     * Splits seconds into minutes and seconds padded to two digits with a full-width colon; for
     * example, 125 gives "02：05" and 600 gives "10：00".
     */
    private String getCountDownTime(long numberTime) {
        int minutes = (int) (numberTime / 60);
        int second = (int) (numberTime % 60);

        String timeStr = "";
        if (minutes < 10) {
            timeStr = "0" + minutes;
        } else {
            timeStr = "" + minutes;
        }

        if (second < 10) {
            timeStr += ("：0" + second);
        } else {
            timeStr += ("：" + second);
        }

        return timeStr;
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 关闭倒计时
        if (countDownDisposable != null && !countDownDisposable.isDisposed()) {
            countDownDisposable.dispose();
        }
        // 生成二维码
        if (codeBitmapDiaposable != null && !codeBitmapDiaposable.isDisposed()) {
            // Disposing drops a pending encode so its result does not reach the views of a
            // destroyed activity.
            codeBitmapDiaposable.dispose();
        }
    }
}
