/*
 * Exposes the pay-cloud operations of IPayCloudService as callback-style calls. Each public
 * request method asks the shared PayLoader for a call result and subscribes a BaseObserver to it.
 * The observer then forwards either the unwrapped payload or the failure code and message to the
 * caller's callback. The only state is that one loader, created with the service and used by every
 * request; stop asks it to cancel through cancelAll. start does nothing, so requests can be made
 * as soon as the object is constructed, and a null callback means the result is dropped silently.
 */
package com.dravaren.basesdk.service.paycloud.impl;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.paycloud.IPayCloudService;
import com.dravaren.basesdk.service.paycloud.callback.GoodsInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.LicenseInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.OrderStateCallback;
import com.dravaren.basesdk.service.paycloud.callback.PayCodeOrderInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.PreOrderCallback;
import com.dravaren.basesdk.service.paycloud.callback.QRCodeInfoCallback;
import com.dravaren.basesdk.service.paycloud.entity.ActivationCodeEntity;
import com.dravaren.basesdk.service.paycloud.entity.GoodsInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.LicenseInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;
import com.dravaren.basesdk.service.paycloud.impl.b.PayLoader;

public class PayCloudService implements IPayCloudService {
    /**
     * Single loader shared by every request and by stop; it is built at construction and never
     * replaced, so cancelAll in stop acts on the same instance that issued the requests.
     */
    private PayLoader mPayService = new PayLoader();

    @Override
    public String getVersion() {
        // Fixed version string for this service implementation, not read from the loader or the
        // build.
        return "1.0";
    }

    /**
     * Nothing to set up because the loader already exists; the context argument is ignored, so
     * null is accepted.
     */
    @Override
    public void start(@Nullable Context context) {

    }

    @Override
    public void getQrCodeInfo(QRCodeInfoCallback callback) {
        // Fetches activation-code data; success goes to onGetGoodInfoSuccess and failure to
        // onGetGoodInfoFail, the method names QRCodeInfoCallback declares.
        mPayService.getQrCodeInfo()
                .subscribe(new BaseObserver<ActivationCodeEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<ActivationCodeEntity> response, long cmdCode) {
                        // The callback is captured by the observer and checked only when the
                        // result arrives, which is why both handlers repeat the null check.
                        if (null != callback) {
                            // response.getData() is passed on as is, so a response whose data is
                            // null reaches the callback as null.
                            callback.onGetGoodInfoSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onGetGoodInfoFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void createOrder(long goodsId, PreOrderCallback callback) {
        // Requests a pre-order for the given goods id; the PreOrderInfoEntity goes to
        // onPreOrderSuccess, and a failure code and message go to onPreOrderFailure.
        mPayService.createOrder(goodsId)
                .subscribe(new BaseObserver<PreOrderInfoEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<PreOrderInfoEntity> response, long cmdCode) {
                        if (null != callback) {
                            callback.onPreOrderSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onPreOrderFailure(code, msg);
                        }
                    }
                });
    }

    @Override
    public void aliAppPay(String aliPayInfo, PreOrderCallback callback) {
        // Sends the Alipay app payment info string to the loader and reports through the same
        // PreOrderCallback pair as createOrder, so one callback object can serve both flows.
        mPayService.aliAppPay(aliPayInfo)
                .subscribe(new BaseObserver<PreOrderInfoEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<PreOrderInfoEntity> response, long cmdCode) {
                        if (null != callback) {
                            callback.onPreOrderSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onPreOrderFailure(code, msg);
                        }
                    }
                });
    }

    @Override
    public void aliScanCodePay(String aliScancodePayInfo, PreOrderCallback callback) {
        // Same shape as aliAppPay but for scan-code payment info; the result is still a
        // PreOrderInfoEntity.
        mPayService.aliScanCodePay(aliScancodePayInfo)
                .subscribe(new BaseObserver<PreOrderInfoEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<PreOrderInfoEntity> response, long cmdCode) {
                        if (null != callback) {
                            callback.onPreOrderSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onPreOrderFailure(code, msg);
                        }
                    }
                });
    }

    @Override
    public void weChatAppPay(String weChatPayInfo, PreOrderCallback callback) {
        // WeChat app payment follows the same PreOrderCallback path as the Alipay methods.
        mPayService.weChatAppPay(weChatPayInfo)
                .subscribe(new BaseObserver<PreOrderInfoEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<PreOrderInfoEntity> response, long cmdCode) {
                        if (null != callback) {
                            callback.onPreOrderSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onPreOrderFailure(code, msg);
                        }
                    }
                });
    }

    @Override
    public void weChatScanCodePay(String weChatScanCodePayInfo, PayCodeOrderInfoCallback callback) {
        // Unlike the other payment calls, WeChat scan-code payment yields a PayCodeOrderInfoEntity
        // and reports through PayCodeOrderInfoCallback.
        mPayService.weChatScanCodePay(weChatScanCodePayInfo)
                .subscribe(new BaseObserver<PayCodeOrderInfoEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<PayCodeOrderInfoEntity> response, long cmdCode) {
                        if (null != callback) {
                            callback.onPayCodeOrderInfoSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onPayCodeOrderInfoFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void getOrderState(String orderId, OrderStateCallback callback) {
        // Queries the status of one order by id; each call issues a fresh request, so polling
        // means calling this repeatedly.
        mPayService.getOrderState(orderId)
                .subscribe(new BaseObserver<PayOrderStatusEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<PayOrderStatusEntity> response, long cmdCode) {
                        if (null != callback) {
                            callback.onGetOrderStateSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onGetOrderStateFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void getQRCodeGoodsInfo(GoodsInfoCallback callback) {
        // Loads goods info with no arguments and reports through GoodsInfoCallback.
        mPayService.getQRCodeGoodsInfo()
                .subscribe(new BaseObserver<GoodsInfoEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<GoodsInfoEntity> response, long cmdCode) {
                        if (null != callback) {
                            callback.onGetGoodsInfoSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onGetGoodsInfoFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void getLicenseInfo(LicenseInfoCallback callback) {
        // Loads license info; failures go to onGetLicenseInfoFailure, whose name differs from the
        // Fail suffix used by the other callbacks.
        mPayService.getLicenseInfo()
                .subscribe(new BaseObserver<LicenseInfoEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<LicenseInfoEntity> response, long cmdCode) {
                        if (null != callback) {
                            callback.onGetLicenseInfoSuccess(response.getData());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (null != callback) {
                            callback.onGetLicenseInfoFailure(code, msg);
                        }
                    }
                });
    }

    @Override
    public void stop() {
        // Delegates to the loader's cancelAll; start does not recreate the loader, so the service
        // keeps using the same one after a stop and start cycle.
        mPayService.cancelAll();
    }
}
