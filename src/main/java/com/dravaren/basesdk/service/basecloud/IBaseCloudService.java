package com.dravaren.basesdk.service.basecloud;

import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.service.base.IBaseService;
import com.dravaren.basesdk.service.basecloud.callback.BookInfoCallback;
import com.dravaren.basesdk.service.basecloud.callback.BookResourceLibraryUpdateCallback;
import com.dravaren.basesdk.service.basecloud.callback.BookSaveReasonCallback;
import com.dravaren.basesdk.service.basecloud.callback.DeviceConfigCallback;
import com.dravaren.basesdk.service.basecloud.callback.GetBookFingerDataCallback;
import com.dravaren.basesdk.service.basecloud.callback.ListBookRepoPriorityCallback;
import com.dravaren.basesdk.service.basecloud.callback.LoginCallback;
import com.dravaren.basesdk.service.basecloud.callback.RecognizeCallback;
import com.dravaren.basesdk.service.statedetect.UploadInfo;

/**
 * The SDK cloud. Callbacks arrive on the main thread; failures carry the server code or, for
 * transport failures, an HttpErrCode code.
 */
public interface IBaseCloudService extends IBaseService {
    /**
     * Logs in with the licence and keeps the session (token, Cookie) for later requests.
     */
    void login(String license, LoginCallback callback);

    /**
     * Logs in again with the stored licence and returns once the session is renewed (or the login
     * failed).
     */
    void reLoginSync();

    /**
     * Asks for the licence of an activation code; a licence granted is stored.
     */
    void getLicense(String activeCode, QRCodeAuthCallback callback);

    void recognize(UploadInfo info, RecognizeCallback callback);

    void getBookInfo(int bookId, int securityId, BookInfoCallback callback);

    void getBookFingerData(int bookId, int securityId, GetBookFingerDataCallback callback);

    void getListBookRepoPriority(int bookId, ListBookRepoPriorityCallback callback);

    void updateBookRepo(int bookId, int repoId, BookResourceLibraryUpdateCallback callback);

    void bookSaveReason(String isbn, String reason, BookSaveReasonCallback callback);

    void userFeedback(byte[] image, FeedbackCallback callback);

    /**
     * Fetches the camera settings of this device and keeps them in DeviceConfig.
     */
    void getDeviceConfig(DeviceConfigCallback callback);
}
