/*
 * Declares the pay operations the SDK exposes: activation and licence info, renewal goods, order
 * creation, four pay variants and order state. Each method returns nothing and reports through its
 * callback, whose failure method carries an int code and a message.
 */
package com.dravaren.basesdk.service.paycloud;

import com.dravaren.basesdk.service.base.IBaseService;
import com.dravaren.basesdk.service.paycloud.callback.GoodsInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.LicenseInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.OrderStateCallback;
import com.dravaren.basesdk.service.paycloud.callback.PayCodeOrderInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.PreOrderCallback;
import com.dravaren.basesdk.service.paycloud.callback.QRCodeInfoCallback;

/**
 * Activation info, renewal goods, orders and payment.
 */
public interface IPayCloudService extends IBaseService {
    void getQrCodeInfo(QRCodeInfoCallback callback);

    void createOrder(long goodsId, PreOrderCallback callback);

    void aliAppPay(String aliPayInfo, PreOrderCallback callback);

    void aliScanCodePay(String aliScancodePayInfo, PreOrderCallback callback);

    void weChatAppPay(String weChatPayInfo, PreOrderCallback callback);

    /**
     * The only pay variant answered with PayCodeOrderInfoEntity; the other three use
     * PreOrderCallback.
     */
    void weChatScanCodePay(String weChatScanCodePayInfo, PayCodeOrderInfoCallback callback);

    void getOrderState(String orderId, OrderStateCallback callback);

    void getQRCodeGoodsInfo(GoodsInfoCallback callback);

    void getLicenseInfo(LicenseInfoCallback callback);
}
