/*
 * The pay type dialog is shown in onCreate and is this screen's only UI; when the dialog is
 * destroyed and the activity is not already finishing, the activity finishes too. A choice runs
 * createOrder, which locks both mOrdering and the dialog until the callback arrives. Success
 * starts PayActivity with the order's price and id and then finishes. Failure unlocks the dialog
 * so the user can pick again.
 */
package com.torneno.qxh.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.torneno.qxh.constant.PayConstants;
import com.torneno.qxh.fragment.dialog.PayTypeSelectDialogFragment;
import com.torneno.qxh.utils.LogUtils;
import com.torneno.qxh.utils.PayUtils;
import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.service.paycloud.callback.PreOrderCallback;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;

/**
 * 下单：选择支付方式，为商品创建订单，然后打开二维码支付页
 * <p>
 * Takes the goods id (INTENT_KEY_GOODSID), lets the user pick WeChat or Alipay, creates the
 * order and hands its cloud order id and price to PayActivity. Closing the pay type dialog closes
 * this screen; order failures go through handlePayError.
 */
public class PayOrderActivity extends BasePayActivity implements PayTypeSelectDialogFragment.IPaySelectListener {

    private long mGoodsId;
    private PayTypeSelectDialogFragment mPayTypeDialog;
    /**
     * True while an order is being created, so that a second tap creates no second order.
     */
    private boolean mOrdering;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to -1 when the extra is missing, and that value is passed to createOrder
        // unchanged.
        mGoodsId = getIntent().getLongExtra(PayConstants.INTENT_KEY_GOODSID, -1);
        mPayTypeDialog = new PayTypeSelectDialogFragment();
        mPayTypeDialog.setPaySelectListener(this);
        mPayTypeDialog.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            // The isFinishing check keeps a dialog that is destroyed along with an already
            // finishing activity from calling finish a second time.
            if (event == Lifecycle.Event.ON_DESTROY && !isFinishing()) {
                finish();
            }
        });
        mPayTypeDialog.show(getSupportFragmentManager(), PayTypeSelectDialogFragment.class.getSimpleName());
    }

    @Override
    public void onPayWXCode() {
        createOrder(PayUtils.PAY_CODE_WX);
    }

    @Override
    public void onPayAlipayCode() {
        createOrder(PayUtils.PAY_CODE_ALIPAY);
    }

    private void createOrder(int codeType) {
        if (mOrdering) {
            return;
        }
        mOrdering = true;
        // Disabling the dialog also blocks a second tap while the order is pending.
        mPayTypeDialog.setEnable(false);
        showLoading();
        VTBaseSDKManagerExt.getInstance().createOrder(mGoodsId, new PreOrderCallback() {
            @Override
            public void onPreOrderSuccess(PreOrderInfoEntity preOrderInfoEntity) {
                dismissLoading();
                // A null order counts as a failure: the dialog is unlocked and a failed result is
                // shown.
                if (preOrderInfoEntity == null) {
                    onOrderFailure();
                    showResult(false, null);
                    return;
                }
                Intent intent = new Intent(PayOrderActivity.this, PayActivity.class);
                intent.putExtra(PayActivity.INTENT_KEY_CODE_TYPE, codeType);
                intent.putExtra(PayActivity.INTENT_KEY_PRICE, preOrderInfoEntity.getPrice());
                intent.putExtra(PayActivity.INTENT_KEY_CLOUD_ORDER_ID, preOrderInfoEntity.getOrderId());
                startActivity(intent);
                // Finishing here means that leaving PayActivity does not return to this screen.
                finish();
            }

            @Override
            public void onPreOrderFailure(int code, String msg) {
                LogUtils.d(TAG, "createOrder code:" + code + ", msg:" + msg);
                dismissLoading();
                // Unlocks before handlePayError, so the user can choose again after the error.
                onOrderFailure();
                handlePayError(code, msg);
            }
        });
    }

    private void onOrderFailure() {
        mOrdering = false;
        mPayTypeDialog.setEnable(true);
    }

    /**
     * No polling on this screen.
     */
    @Override
    void handleIntervalEvent() {
    }
}
