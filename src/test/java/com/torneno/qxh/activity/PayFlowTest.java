/*
 * Follows a renewal across the screens, with the stub server answering every call. The main
 * screen's expiry dialog starts PayOrderActivity, the pay-type choice starts PayActivity, and
 * marking the order paid on the server sends the main screen a pay-success intent. Each next
 * screen is built from the intent the previous one started, read with ScreenDump.nextStarted. The
 * main screen's controller is kept so that screen can be stopped and later brought back with that
 * intent. A second test calls the pay cloud service and PayUtils directly.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.VTServiceManager;
import com.dravaren.basesdk.common.UdidType;
import com.dravaren.basesdk.service.paycloud.IPayCloudService;
import com.dravaren.basesdk.service.paycloud.callback.PreOrderCallback;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;
import com.dravaren.stubserver.StubServer;
import com.dravaren.vtbrsdk.VTBRConfigure;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.constant.PayConstants;
import com.torneno.qxh.fragment.dialog.ExpiredDialog;
import com.torneno.qxh.fragment.dialog.LoadingFragment;
import com.torneno.qxh.fragment.dialog.PayResultDialogFragment;
import com.torneno.qxh.entity.PayResult;
import com.torneno.qxh.utils.PayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The renewal after the licence refusal: expiry dialog -> pay type -> order -> QR payment, which
 * waits while unpaid and returns to the main screen once the order is paid; its OK tries the
 * licence again.
 */
@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {

    @Test
    public void expiredLicenceIsRenewedThroughAQrPaymentThatWaitsUntilPaid() throws Exception {
        StubServer server = ScreenDump.startServer();
        ScreenDump.grantPermissions();
        ActivityController<? extends Activity> main = ScreenDump.start(
                new Intent(RuntimeEnvironment.getApplication(), BRMainU3dActivity.class));
        // The licence try is refused, so the main screen shows the expiry dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ExpiredDialog);
        ExpiredDialog expired = (ExpiredDialog) ShadowDialog.getLatestDialog();
        assertTrue(expired.isShowing());
        // OK starts the order screen for goods 11.
        expired.findViewById(R.id.tv_ok).performClick();
        Intent order = ScreenDump.nextStarted();
        assertEquals(PayOrderActivity.class.getName(), order.getComponent().getClassName());
        assertEquals(11L, order.getLongExtra(PayConstants.INTENT_KEY_GOODSID, -1));
        // The main screen is paused and stopped while the pay screens run.
        main.pause().stop();

        PayOrderActivity payOrder = (PayOrderActivity) ScreenDump.start(order).get();
        // Choosing the rl_wx row finishes the order screen and opens the QR screen with code type
        // 3 and the order price 99.0.
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_wx).performClick();
        waitFor(payOrder::isFinishing);
        Intent pay = ScreenDump.nextStarted();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(3, pay.getIntExtra(PayActivity.INTENT_KEY_CODE_TYPE, -1));
        assertEquals(99.0, pay.getDoubleExtra(PayActivity.INTENT_KEY_PRICE, -1), 0);

        PayActivity payActivity = (PayActivity) ScreenDump.start(pay).get();
        waitFor(() -> ((ImageView) payActivity.findViewById(R.id.iv_code)).getDrawable() != null);
        // After 11 s of polling with the order unpaid, the loading dialog is still added, the
        // screen is open, and nothing has been started.
        ScreenDump.idle(11000);
        assertEquals("99.0", ((TextView) payActivity.findViewById(R.id.tv_money)).getText().toString());
        assertTrue(loading(payActivity).isAdded());
        assertFalse(payActivity.isFinishing());
        assertNull(ScreenDump.nextStarted());

        // Once the server marks the order paid, the screen finishes and starts the main screen
        // with PAY_BACK_TO_PAY_SUCCESS.
        server.markPaid(pay.getStringExtra(PayActivity.INTENT_KEY_CLOUD_ORDER_ID));
        waitFor(payActivity::isFinishing);
        Intent back = ScreenDump.nextStarted();
        assertEquals(BRMainU3dActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(PayConstants.PAY_BACK_TO_PAY_SUCCESS, back.getIntExtra(BasePayActivity.INTENT_KEY_PAY_BACK, -1));

        // The same main activity receives the back intent through newIntent before it restarts and
        // resumes.
        BRMainU3dActivity mainActivity = (BRMainU3dActivity) main.newIntent(back).restart().resume().get();
        waitFor(expired::isShowing); // the licence tried again on resume
        // With the expiry dialog hidden, the result dialog from the pay-back is read.
        mainActivity.hideExpiredDialog();
        ScreenDump.idle(1000);
        assertFalse(expired.isShowing());
        PayResultDialogFragment result = (PayResultDialogFragment) mainActivity.getSupportFragmentManager()
                .findFragmentByTag(PayResultDialogFragment.class.getSimpleName());
        TextView title = result.getDialog().findViewById(R.id.tv_title);
        // The title is the pay-success text.
        assertEquals("支付成功", title.getText().toString());
        result.getDialog().findViewById(R.id.tv_ok).performClick();
        // OK tried the licence again: the stand-in refuses it, so the expiry dialog is back
        waitFor(expired::isShowing);
        // The result dialog is removed once its OK has been pressed.
        assertFalse(result.isAdded());
    }

    @Test
    public void appPayThroughPayUtilsEndsUnpaidWithoutHanging() throws Exception {
        ScreenDump.startServer();
        // The udid type is set before the SDK initialises.
        VTBRConfigure.setUdidType(UdidType.valueOf("DRAVAREN_ID"));
        VTBaseSDKManagerExt.getInstance().initialize(RuntimeEnvironment.getApplication());
        String orderId = preOrder(callback -> VTBaseSDKManagerExt.getInstance().createOrder(11, callback)).getOrderId();
        IPayCloudService pay = VTServiceManager.getService(IPayCloudService.class);
        // aliAppPay and weChatAppPay answer through the same callback type. The stub puts the
        // order id in the Alipay order string and builds the WeChat prepay id as "prepay" plus the
        // id.
        String orderString = preOrder(callback -> pay.aliAppPay(orderId, callback)).getAliPayBack();
        PreOrderInfoEntity.WeChatPayBackBean weChatRequest =
                preOrder(callback -> pay.weChatAppPay(orderId, callback)).getWeChatPayBack();
        assertTrue(orderString.contains(orderId));
        assertEquals("prepay" + orderId, weChatRequest.getPrepayId());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        // paySuccess is recorded as "9000", so a success would show up as that value. Exactly one
        // result must arrive, and it must not be that value.
        PayUtils.getInstance().payAliPay(orderString, activity, new PayUtils.IPayListener() {
            @Override
            public void paySuccess(PayResult result) {
                results.add("9000");
            }

            @Override
            public void payFailure(PayResult result) {
                results.add(result.getResultStatus());
            }
        });
        waitFor(() -> !results.isEmpty());
        assertEquals(1, results.size());
        assertNotEquals("9000", results.get(0));

        // wxPay must start no activity.
        PayUtils.getInstance().wxPay(activity, weChatRequest);
        assertNull(ScreenDump.nextStarted());
    }

    /** The order answer a pay call delivers through its PreOrderCallback. */
    private static PreOrderInfoEntity preOrder(Consumer<PreOrderCallback> call) throws InterruptedException {
        List<PreOrderInfoEntity> answers = new ArrayList<>();
        // Successes are collected, and a failure throws AssertionError from inside the callback.
        call.accept(new PreOrderCallback() {
            @Override
            public void onPreOrderSuccess(PreOrderInfoEntity entity) {
                answers.add(entity);
            }

            @Override
            public void onPreOrderFailure(int code, String msg) {
                throw new AssertionError("pay call failed: " + code + " " + msg);
            }
        });
        waitFor(() -> !answers.isEmpty());
        // The first answer is returned; any later ones are ignored.
        return answers.get(0);
    }

    /** Runs the main looper until the condition holds, at most 10 s of app time. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            ScreenDump.idle(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static DialogFragment loading(BasePayActivity activity) {
        // Returns null when no loading dialog is added.
        return (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(LoadingFragment.class.getSimpleName());
    }
}
