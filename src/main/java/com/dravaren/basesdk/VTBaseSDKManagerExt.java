/*
 * Routes the app-side SDK requests to the registered cloud services and keeps no state of its own.
 * initialize must run first. It hands the application context to VTBaseSDKManager and has
 * VTServiceManager create and start the services. Each request method then looks its service up in
 * that registry on every call. All of them pass the caller's callback straight through except
 * getQrCodeGoodInfo, which turns the pay service's activation answer into an ExpiredCallback.
 */
package com.dravaren.basesdk;

import android.content.Context;

import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.network.base.HttpErrCode;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.callback.BookResourceLibraryUpdateCallback;
import com.dravaren.basesdk.service.basecloud.callback.BookSaveReasonCallback;
import com.dravaren.basesdk.service.basecloud.callback.ListBookRepoPriorityCallback;
import com.dravaren.basesdk.service.log.IUploadLogCloudService;
import com.dravaren.basesdk.service.log.callback.UploadLogCallback;
import com.dravaren.basesdk.service.paycloud.IPayCloudService;
import com.dravaren.basesdk.service.paycloud.callback.ExpiredCallback;
import com.dravaren.basesdk.service.paycloud.callback.GoodsInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.OrderStateCallback;
import com.dravaren.basesdk.service.paycloud.callback.PayCodeOrderInfoCallback;
import com.dravaren.basesdk.service.paycloud.callback.PreOrderCallback;
import com.dravaren.basesdk.service.paycloud.callback.QRCodeInfoCallback;
import com.dravaren.basesdk.service.paycloud.entity.ActivationCodeEntity;

import java.io.File;

/**
 * SDK calls of the app side: activation, feedback, logs, book resources, pay. Results arrive on
 * the main thread.
 */
public class VTBaseSDKManagerExt {

    /**
     * Holder idiom: the JVM initialises this nested class on the first getInstance call only, so
     * exactly one instance is created lazily without locking.
     */
    private static final class Holder {
        private static final VTBaseSDKManagerExt INSTANCE = new VTBaseSDKManagerExt();
    }

    public static VTBaseSDKManagerExt getInstance() {
        return Holder.INSTANCE;
    }

    private VTBaseSDKManagerExt() {
    }

    /**
     * Makes the SDK usable: keeps the application context and registers and starts the services.
     * The device id type comes from VTBRConfigure.setUdidType, called before.
     */
    public void initialize(Context context) {
        // Only the application context is kept, so an Activity passed in is not held by the
        // long-lived singletons.
        Context appContext = context.getApplicationContext();
        VTBaseSDKManager.getInstance().setContext(appContext);
        // Must come before the cloud() call below, which reads the registry this fills; before it,
        // the lookup yields null.
        VTServiceManager.init(appContext);
        // the camera settings of this device; DeviceConfig keeps its defaults until they arrive
        cloud().getDeviceConfig(null);
    }

    /**
     * Looked up on every call rather than cached, so the services registered by initialize are
     * always the ones used; it returns null while the registry is still empty.
     */
    private static IBaseCloudService cloud() {
        return VTServiceManager.getService(IBaseCloudService.class);
    }

    private static IPayCloudService pay() {
        return VTServiceManager.getService(IPayCloudService.class);
    }

    /**
     * Asks the licence for an activation code; a licence granted is stored for login.
     */
    public void getLicense(String activeCode, QRCodeAuthCallback callback) {
        // The outcome arrives on the QRCodeAuthCallback, either an auth code or a failure code
        // with its message.
        cloud().getLicense(activeCode, callback);
    }

    public void userFeedback(byte[] image, FeedbackCallback callback) {
        cloud().userFeedback(image, callback);
    }

    public void uploadLog(File file, UploadLogCallback callback) {
        // The log upload has its own service interface, so it is looked up directly instead of
        // through cloud() or pay().
        VTServiceManager.getService(IUploadLogCloudService.class).uploadLog(file, callback);
    }

    public void getListBookRepoPriority(int bookId, ListBookRepoPriorityCallback callback) {
        cloud().getListBookRepoPriority(bookId, callback);
    }

    public void updateBookRepo(int bookId, int repoId, BookResourceLibraryUpdateCallback callback) {
        cloud().updateBookRepo(bookId, repoId, callback);
    }

    public void bookSaveReason(String isbn, String reason, BookSaveReasonCallback callback) {
        cloud().bookSaveReason(isbn, reason, callback);
    }

    /**
     * The renewal goods.
     */
    public void getQrCodeGoodsInfo(GoodsInfoCallback callback) {
        pay().getQRCodeGoodsInfo(callback);
    }

    /**
     * The activation of this device, as its end date and days of grace.
     */
    public void getQrCodeGoodInfo(ExpiredCallback callback) {
        // Adapts the pay service's two-way answer to ExpiredCallback, so callers see either the
        // end date with days of grace or a failure code.
        pay().getQrCodeInfo(new QRCodeInfoCallback() {
            @Override
            public void onGetGoodInfoSuccess(ActivationCodeEntity entity) {
                if (entity == null) {
                    // A success that carries no entity is reported as PARSE_ERROR (140), a code in
                    // HttpErrCode's 100..199 range that server codes never use, so callers can
                    // tell it apart from a server refusal.
                    callback.onFailure(HttpErrCode.PARSE_ERROR, "no activation info");
                } else {
                    callback.onExpiredCallback(entity.getEndDate(), entity.getExtendCir());
                }
            }

            @Override
            public void onGetGoodInfoFail(int code, String msg) {
                // The pay service's failure code and message are forwarded unchanged.
                callback.onFailure(code, msg);
            }
        });
    }

    public void createOrder(long goodsId, PreOrderCallback callback) {
        pay().createOrder(goodsId, callback);
    }

    public void weChatCodePay(String orderId, PayCodeOrderInfoCallback callback) {
        pay().weChatScanCodePay(orderId, callback);
    }

    public void aliCodePay(String orderId, PreOrderCallback callback) {
        pay().aliScanCodePay(orderId, callback);
    }

    public void getOrderState(String orderId, OrderStateCallback callback) {
        pay().getOrderState(orderId, callback);
    }
}
