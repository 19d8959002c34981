package com.torneno.qxh.activity;

import android.app.Activity;
import com.torneno.qxh.ScreenDump;
import com.torneno.qxh.entity.PayResult;
import com.torneno.qxh.utils.PayUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayProbeTmpTest {
    @Test
    public void probe() throws Exception {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new ArrayList<>();
        long t0 = System.currentTimeMillis();
        PayUtils.getInstance().payAliPay("app_id=stub&method=alipay.trade.app.pay&out_trade_no=ORDER1&total_amount=99.0&sign=stub", activity, new PayUtils.IPayListener() {
            public void paySuccess(PayResult result) { results.add("9000"); }
            public void payFailure(PayResult result) { results.add(result.getResultStatus() + " " + result.getMemo()); }
        });
        for (int i = 0; i < 300 && results.isEmpty(); i++) {
            ScreenDump.idle(100);
        }
        System.out.println("PROBE " + results + " in " + (System.currentTimeMillis() - t0));
        Object n;
        while ((n = ScreenDump.nextStarted()) != null) System.out.println("PROBE started " + n);
    }
}
