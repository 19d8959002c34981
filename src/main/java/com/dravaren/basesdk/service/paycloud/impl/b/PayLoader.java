/*
 * Wraps IPayApi so every pay request runs through one OkHttp client built here and is returned
 * through ObjectLoader.observe. The constructor configures the client, lets VTUrlManager register
 * it under the pay key, builds it, then creates the Retrofit service on that key's host. Each
 * public call is a one-line pass-through to the matching IPayApi method. Session headers come from
 * CloudSession via SessionHeaderInterceptor.
 */
package com.dravaren.basesdk.service.paycloud.impl.b;

import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.urlswitch.UrlGenerator;
import com.dravaren.basesdk.network.urlswitch.VTUrlManager;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.basecloud.impl.e.SessionHeaderInterceptor;
import com.dravaren.basesdk.service.basecloud.impl.e.TokenRefreshInterceptor;
import com.dravaren.basesdk.service.paycloud.entity.ActivationCodeEntity;
import com.dravaren.basesdk.service.paycloud.entity.GoodsInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.LicenseInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayCodeOrderInfoEntity;
import com.dravaren.basesdk.service.paycloud.entity.PayOrderStatusEntity;
import com.dravaren.basesdk.service.paycloud.entity.PreOrderInfoEntity;
import com.dravaren.basesdk.service.paycloud.impl.api.IPayApi;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import okhttp3.Call;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Pay loader: its own OkHttp client (session headers, token refresh, host switch) and Retrofit on
 * the "pay" host; results arrive on the main thread.
 */
public class PayLoader extends ObjectLoader {
    /**
     * One key passed to both VTUrlManager.with and UrlGenerator.getServiceHost.
     */
    private static final String KEY = "pay";
    /**
     * Kept so cancelAll can reach the dispatcher.
     */
    private OkHttpClient mOkHttpClient;
    private IPayApi mPayApi;

    public PayLoader() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // callTimeout bounds the whole call, retries included, at 15 seconds; interceptors run in
        // the order added, so the session headers are on the request before
        // TokenRefreshInterceptor sees it.
        builder.callTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new SessionHeaderInterceptor())
                .addInterceptor(new TokenRefreshInterceptor());
        // Must run before build(), because the client takes the builder's settings at build time
        // and later changes would not reach it.
        VTUrlManager.getInstance().with(KEY, builder);
        mOkHttpClient = builder.build();
        // The base URL is read once here; Retrofit keeps it for the life of this loader.
        mPayApi = new Retrofit.Builder()
                .baseUrl(UrlGenerator.getServiceHost(KEY))
                .client(mOkHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IPayApi.class);
    }

    /**
     * Cancels only calls still queued in the dispatcher; calls already running are left to finish
     * or time out.
     */
    public void cancelAll() {
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
    }

    /**
     * Licence info.
     */
    public Observable<BaseEntityT<LicenseInfoEntity>> getLicenseInfo() {
        // Each method wraps the Retrofit Observable in observe; the request itself starts only
        // when someone subscribes.
        return observe(mPayApi.getLicenseInfo());
    }

    /**
     * New order for a goods id.
     */
    public Observable<BaseEntityT<PreOrderInfoEntity>> createOrder(long goodsId) {
        return observe(mPayApi.createOrder(goodsId));
    }

    /**
     * Alipay app pay.
     */
    public Observable<BaseEntityT<PreOrderInfoEntity>> aliAppPay(String orderId) {
        return observe(mPayApi.aliAppPay(orderId));
    }

    /**
     * Activation info.
     */
    public Observable<BaseEntityT<ActivationCodeEntity>> getQrCodeInfo() {
        return observe(mPayApi.getQrCodeInfo());
    }

    /**
     * Alipay scan-code pay.
     */
    public Observable<BaseEntityT<PreOrderInfoEntity>> aliScanCodePay(String orderId) {
        return observe(mPayApi.aliScanCodePay(orderId));
    }

    /**
     * Renewal goods.
     */
    public Observable<BaseEntityT<GoodsInfoEntity>> getQRCodeGoodsInfo() {
        return observe(mPayApi.getQRCodeGoodsInfo());
    }

    /**
     * Order state.
     */
    public Observable<BaseEntityT<PayOrderStatusEntity>> getOrderState(String orderId) {
        return observe(mPayApi.getOrderState(orderId));
    }

    /**
     * WeChat app pay.
     */
    public Observable<BaseEntityT<PreOrderInfoEntity>> weChatAppPay(String orderId) {
        return observe(mPayApi.weChatAppPay(orderId));
    }

    /**
     * WeChat scan-code pay.
     */
    public Observable<BaseEntityT<PayCodeOrderInfoEntity>> weChatScanCodePay(String orderId) {
        return observe(mPayApi.weChatScanCodePay(orderId));
    }
}
