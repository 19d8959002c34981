/*
 * Starts Alipay and WeChat payments. For Alipay, payAliPay runs the blocking SDK call on a new
 * thread and posts the result map to a PayHandler on the calling thread. The handler turns it into
 * a PayResult and calls the listener with success or failure, but only while the activity is still
 * alive. For WeChat, wxPay fills a PayReq from the server's pre-order fields and sends it through
 * one static IWXAPI kept across calls; it reports no outcome to its caller.
 */
package com.torneno.qxh.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.torneno.qxh.entity.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;

import java.lang.ref.WeakReference;
import java.util.Map;

public class PayUtils {
    private static IWXAPI iwxapi;
    public static final int SDK_PAY_FLAG = 1;
    public static final int PAY_WEIXIN = 1;
    public static final int PAY_ALIPAY = 2;
    public static final int PAY_CODE_WX = 3;
    public static final int PAY_CODE_ALIPAY = 4;
    public static final String TAG = "PayUtils";
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

    public static PayUtils getInstance() {
        return Instance.instance;
    }

    private static class Instance {
        private static PayUtils instance = new PayUtils();
    }

    public void payAliPay(String orderInfo, Activity activity, IPayListener listener) {
        // Created here, on the calling thread, so handleMessage later runs on that thread's
        // Looper; the calling thread must have one, as the main thread does.
        PayHandler payHandler = new PayHandler(activity, listener);
        Runnable payRunnable = () -> {
            PayTask alipay = new PayTask(activity);
            // payV2 blocks until the Alipay flow ends, which is why it runs off the calling
            // thread.
            Map<String, String> result = alipay.payV2(orderInfo, true);
            Message msg = new Message();
            msg.what = SDK_PAY_FLAG;
            msg.obj = result;
            payHandler.sendMessage(msg);
        };

        // 在子线程中发起支付
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private class PayHandler extends Handler {
        private WeakReference<Activity> weakReference;
        private IPayListener payListener;

        public PayHandler(Activity activity, IPayListener listener) {
            weakReference = new WeakReference<>(activity);
            this.payListener = listener;
        }

        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the result is dropped and neither listener
            // method is called.
            if (weakReference != null && weakReference.get() != null) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case SDK_PAY_FLAG: {
                        @SuppressWarnings("unchecked")
                        PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        String resultInfo = payResult.getMemo();
                        // The memo is logged at error level for every result, successful ones
                        // included.
                        LogUtils.e(TAG, resultInfo);
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            //支付成功
                            if (payListener != null) {
                                payListener.paySuccess(payResult);
                            }
                        } else {
                            //支付失败
                            if (payListener != null) {
                                payListener.payFailure(payResult);
                            }
                        }
                        break;

                    }

                    default:
                        break;
                }
            }
        }
    }


    public interface IPayListener {
        void paySuccess(PayResult result);

        void payFailure(PayResult result);
    }

    public void wxPay(Context context, PreOrderInfoEntity.WeChatPayBackBean weChatOrderInfo) {

        if (iwxapi == null) {
            // Created once, with the first context given and no app ID; later calls reuse it and
            // only register an app ID.
            iwxapi = WXAPIFactory.createWXAPI(context, null);
        }
        // Registers on every call, with the order's app ID or, if that is empty, with WX_APP_ID.
        if (!TextUtils.isEmpty(weChatOrderInfo.getAppId()))
            iwxapi.registerApp(weChatOrderInfo.getAppId());
        else
            iwxapi.registerApp(WX_APP_ID);

        PayReq req = new PayReq();
        //封装
        //应用 ID
        req.appId = weChatOrderInfo.getAppId();
        // 商户号
        req.partnerId = weChatOrderInfo.getPartnerId();
        // 预支付交易会话 ID
        req.prepayId = weChatOrderInfo.getPrepayId();
        // 扩展字段
        req.packageValue = weChatOrderInfo.getPackageX();
        //随机字符串
        req.nonceStr = weChatOrderInfo.getNonceStr();
        //时间戳
        req.timeStamp = weChatOrderInfo.getTimeStamp();
        // 签名
        req.sign = weChatOrderInfo.getSign();

        // The return value of sendReq is dropped, so this method gives the caller no sign of
        // whether the request went out.
        iwxapi.sendReq(req);

    }
}
