package com.dravaren.basesdk.service.paycloud.impl.api;

import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.paycloud.entity.ActivationCodeEntity;
import com.dravaren.basesdk.service.paycloud.entity.GoodsInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.LicenseInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;

import io.reactivex.Observable;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * SDK pay API (host key "pay"), envelope {"code","msg","data"}; requests carry token and Cookie.
 */
public interface IPayApi {

    // Licence of this device: data = LicenseInfoEntity.
    @GET("pay/license/info")
    Observable<BaseEntityT<LicenseInfoEntity>> getLicenseInfo();

    // New order for a goods id: data = PreOrderInfoEntity {"orderId","price"}.
    @FormUrlEncoded
    @POST("pay/order/create")
    Observable<BaseEntityT<PreOrderInfoEntity>> createOrder(@Field("goodsId") long goodsId);

    // Alipay app pay of an order: data = PreOrderInfoEntity {"aliPayBack": order string}.
    @FormUrlEncoded
    @POST("pay/alipay/app")
    Observable<BaseEntityT<PreOrderInfoEntity>> aliAppPay(@Field("orderId") String orderId);

    // Activation of this device: data = ActivationCodeEntity {"endDate","extendCir"}.
    @GET("pay/activation/info")
    Observable<BaseEntityT<ActivationCodeEntity>> getQrCodeInfo();

    // Alipay scan-code pay of an order: data = PreOrderInfoEntity {"aliPayBack": QR URL}.
    @FormUrlEncoded
    @POST("pay/alipay/scan")
    Observable<BaseEntityT<PreOrderInfoEntity>> aliScanCodePay(@Field("orderId") String orderId);

    // Renewal goods: data = GoodsInfoEntity {"id","desc"}.
    @GET("pay/goods/info")
    Observable<BaseEntityT<GoodsInfoEntity>> getQRCodeGoodsInfo();

    // State of an order: data = PayOrderStatusEntity {"result"}.
    @GET("pay/order/state")
    Observable<BaseEntityT<PayOrderStatusEntity>> getOrderState(@Query("orderId") String orderId);

    // WeChat app pay of an order: data = PreOrderInfoEntity {"weChatPayBack": {appId,partnerId,prepayId,package,nonceStr,timeStamp,sign}}.
    @FormUrlEncoded
    @POST("pay/wechat/app")
    Observable<BaseEntityT<PreOrderInfoEntity>> weChatAppPay(@Field("orderId") String orderId);

    // WeChat scan-code pay of an order: data = PayCodeOrderInfoEntity {"weChatPayBack": {"code_url"}}.
    @FormUrlEncoded
    @POST("pay/wechat/scan")
    Observable<BaseEntityT<PayCodeOrderInfoEntity>> weChatScanCodePay(@Field("orderId") String orderId);
}
