/*
 * Exercises the QR pay screen's error handling, order-state polling and countdown. The first test
 * calls handlePayError directly and reads the result dialog the screen adds under
 * PayResultDialogFragment's simple class name. The others create a real order on the stub server
 * through startPay, then make the server fail or mark the order paid and let the looper run. The
 * countdown test replaces RxJava's computation scheduler with a TestScheduler, and tearDown undoes
 * this so later tests get real schedulers.
 */
package com.torneno.qxh.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.dravaren.basesdk.VTBaseSDKManagerExt;
import com.dravaren.basesdk.service.paycloud.callback.PreOrderCallback;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;
import com.dravaren.stubserver.StubServer;
import com.torneno.qxh.R;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.constant.OrderState;
import com.torneno.qxh.constant.PayConstants;
import com.torneno.qxh.fragment.dialog.PayResultDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

/**
 * The QR pay screen's rules: which order states and errors keep it waiting, which end it, and
 * its ten-minute limit.
 */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
    }

    @Test
    public void handlePayErrorWaitsOnAnormalAndReportsOrLogsOutOnOthers() throws Exception {
        PayActivity pay = (PayActivity) ScreenDump.start(new Intent(RuntimeEnvironment.getApplication(),
                PayActivity.class)).get();
        // ANORMAL is not handled: the call returns false and no dialog appears.
        assertFalse(pay.handlePayError(OrderState.ANORMAL.getCode(), "pending"));
        assertNull(result(pay));

        // An invalid code is handled with the invalid-code message. OK removes the dialog, so the
        // next error can add its own.
        assertTrue(pay.handlePayError(OrderState.INVALID_CODE.getCode(), "x"));
        ScreenDump.idle(100);
        assertEquals("激活码无效", content(pay));
        result(pay).getDialog().findViewById(R.id.tv_ok).performClick();
        ScreenDump.idle(100);
        assertNull(result(pay));
        // Another code, here 500, gets the network-error message and leaves the screen open.
        assertTrue(pay.handlePayError(500, "x"));
        ScreenDump.idle(100);
        assertEquals("网络错误", content(pay));
        assertFalse(pay.isFinishing());

        // A login from another device starts the main screen with PAY_BACK_TO_LOGINOUT and
        // finishes the pay screen.
        assertTrue(pay.handlePayError(PayConstants.ERROR_CODE_OTHER_DEVICE_LOGIN, "x"));
        Intent back = ScreenDump.nextStarted();
        assertEquals(BRMainU3dActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(PayConstants.PAY_BACK_TO_LOGINOUT, back.getIntExtra(BasePayActivity.INTENT_KEY_PAY_BACK, -1));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void pollingGoesOnThroughAnormalAndStopsAtAServerError() throws Exception {
        StubServer server = ScreenDump.startServer();
        PayActivity pay = startPay(4);
        // Code type 4 shows the Alipay scan prompt.
        assertEquals("请使用支付宝扫一扫", ((TextView) pay.findViewById(R.id.tv_pay_type)).getText().toString());
        // The next state query answers with the ANORMAL code. After 5 s of polling, still no
        // dialog has appeared.
        server.failNext("/pay/order/state", OrderState.ANORMAL.getCode());
        ScreenDump.idle(5000);
        assertNull(result(pay));

        // A 500 answer ends the wait with the failure dialog, which shows the network-error
        // message.
        server.failNext("/pay/order/state", 500);
        ScreenDump.idle(5000);
        assertEquals(pay.getString(R.string.dialog_pay_failure), ((TextView) result(pay).getDialog()
                .findViewById(R.id.tv_title)).getText().toString());
        assertEquals("网络错误", content(pay));

        // Paying now changes nothing: after 11 s the screen is still open, so polling stopped at
        // the error.
        server.markPaid(pay.getIntent().getStringExtra(PayActivity.INTENT_KEY_CLOUD_ORDER_ID));
        ScreenDump.idle(11000);
        assertFalse(pay.isFinishing());
    }

    @Test
    public void theScreenClosesAfterTenMinutesWithNoPayBack() throws Exception {
        ScreenDump.startServer();
        TestScheduler clock = new TestScheduler();
        // Every request for the computation scheduler now gets the test clock, so the countdown
        // moves only when the test advances it.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        PayActivity pay = startPay(3);
        // Runs the actions due at time zero, which show the full ten minutes.
        clock.triggerActions();
        TextView time = pay.findViewById(R.id.tv_time);
        assertEquals("10：00", time.getText().toString());
        // 599 of the 600 seconds leave one second, shown as 00：01.
        clock.advanceTimeBy(599, TimeUnit.SECONDS);
        ScreenDump.idle(100);
        assertEquals("00：01", time.getText().toString());
        assertFalse(pay.isFinishing());

        // The last second shows 0:00 and finishes the screen. Nothing is started, so no pay-back
        // intent goes to the main screen.
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        ScreenDump.idle(100);
        assertEquals("0:00", time.getText().toString());
        assertTrue(pay.isFinishing());
        assertNull(ScreenDump.nextStarted());
    }

    /** Creates an order of goods 11 as PayOrderActivity does and opens its QR screen. */
    private static PayActivity startPay(int codeType) throws Exception {
        // The SDK is initialised before the order call.
        VTBaseSDKManagerExt.getInstance().initialize(RuntimeEnvironment.getApplication());
        PreOrderInfoEntity[] order = new PreOrderInfoEntity[1];
        VTBaseSDKManagerExt.getInstance().createOrder(11, new PreOrderCallback() {
            @Override
            public void onPreOrderSuccess(PreOrderInfoEntity entity) {
                order[0] = entity;
            }

            @Override
            public void onPreOrderFailure(int code, String msg) {
            }
        });
        // Waits at most 50 × 100 ms = 5 s of looper time for the order callback. If the order
        // fails, order[0] stays null and building the intent throws.
        for (int i = 0; i < 50 && order[0] == null; i++) {
            ScreenDump.idle(100);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayActivity.class)
                .putExtra(PayActivity.INTENT_KEY_CODE_TYPE, codeType)
                .putExtra(PayActivity.INTENT_KEY_PRICE, order[0].getPrice())
                .putExtra(PayActivity.INTENT_KEY_CLOUD_ORDER_ID, order[0].getOrderId());
        PayActivity pay = (PayActivity) ScreenDump.start(intent).get();
        // One second of looper time runs the screen's start-up work before the screen is returned.
        ScreenDump.idle(1000);
        return pay;
    }

    private static PayResultDialogFragment result(BasePayActivity activity) {
        // Returns null when no result dialog has been added.
        return (PayResultDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PayResultDialogFragment.class.getSimpleName());
    }

    private static String content(BasePayActivity activity) {
        return ((TextView) result(activity).getDialog().findViewById(R.id.tv_content)).getText().toString();
    }
}
