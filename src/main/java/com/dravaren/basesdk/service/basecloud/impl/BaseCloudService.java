/*
 * Talks to the SDK cloud through one OkHttp client and a Retrofit API built on it. Each public
 * call builds its request, passes the API's observable through the inherited observe, and
 * subscribes a BaseObserver that turns the answer into exactly one success or failure callback; a
 * null callback just drops the result. start should run first, because device id and preference
 * lookups read mContext, which only start sets. Login state is shared: login remembers the
 * licence, reLoginSync reuses it or the stored one, and both hand the returned token and Cookie to
 * CloudSession.
 */
package com.dravaren.basesdk.service.basecloud.impl;

import android.content.Context;

import androidx.annotation.Nullable;

import com.dravaren.basesdk.api.FeedbackCallback;
import com.dravaren.basesdk.api.QRCodeAuthCallback;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;
import com.dravaren.basesdk.network.urlswitch.UrlGenerator;
import com.dravaren.basesdk.network.urlswitch.VTUrlManager;
import com.dravaren.basesdk.service.base.BaseEntityT;
import com.dravaren.basesdk.service.base.book.BookFingerData;
import com.dravaren.basesdk.service.basecloud.IBaseCloudService;
import com.dravaren.basesdk.service.basecloud.callback.BookInfoCallback;
import com.dravaren.basesdk.service.basecloud.callback.BookResourceLibraryUpdateCallback;
import com.dravaren.basesdk.service.basecloud.callback.BookSaveReasonCallback;
import com.dravaren.basesdk.service.basecloud.callback.DeviceConfigCallback;
import com.dravaren.basesdk.service.basecloud.callback.GetBookFingerDataCallback;
import com.dravaren.basesdk.service.basecloud.callback.ListBookRepoPriorityCallback;
import com.dravaren.basesdk.service.basecloud.callback.LoginCallback;
import com.dravaren.basesdk.service.basecloud.callback.RecognizeCallback;
import com.dravaren.basesdk.service.basecloud.entity.BookInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.BookResourceLibraryInfoEntity;
import com.dravaren.basesdk.service.basecloud.entity.BookSaveReasonEntity;
import com.dravaren.basesdk.service.basecloud.entity.LicenseEntity;
import com.dravaren.basesdk.service.basecloud.entity.LoginEntity;
import com.dravaren.basesdk.service.basecloud.entity.RecognizeEntity;
import com.dravaren.basesdk.service.basecloud.impl.api.IBaseCloudApi;
import com.dravaren.basesdk.service.basecloud.impl.d.CloudSession;
import com.dravaren.basesdk.service.basecloud.impl.e.SessionHeaderInterceptor;
import com.dravaren.basesdk.service.basecloud.impl.e.TokenRefreshInterceptor;
import com.dravaren.basesdk.service.statedetect.UploadInfo;
import com.dravaren.basesdk.utils.DeviceUtils;
import com.dravaren.basesdk.utils.SharedPrefsUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The SDK cloud on the "cloud" host: session headers, token refresh and host switch on its client;
 * results on the main thread.
 */
public class BaseCloudService extends ObjectLoader implements IBaseCloudService {
    private static final String TAG = "BaseCloudService";
    /**
     * The same key registers this client with VTUrlManager and looks up its host in UrlGenerator,
     * so both refer to one "cloud" entry.
     */
    private static final String KEY = "cloud";
    /**
     * Media type of the plain text form fields that recognize sends.
     */
    private static final MediaType TEXT = MediaType.parse("text/plain");

    /**
     * Kept so stop can reach its dispatcher; the Retrofit API sends every request through this
     * same client.
     */
    private final OkHttpClient mOkHttpClient;
    private final IBaseCloudApi mApi;
    /**
     * Application context; null until start is called with a non-null context.
     */
    private Context mContext;
    /**
     * Last licence passed to login, whether or not that login succeeded; reLoginSync prefers it
     * over the stored licence.
     */
    private String mLicense;

    public BaseCloudService() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The 15 s call timeout bounds each whole call, retries included; application interceptors
        // run in the order added, so the session interceptor sees each request before the token
        // refresh one does.
        builder.callTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(new SessionHeaderInterceptor())
                .addInterceptor(new TokenRefreshInterceptor());
        // Must run before build(): whatever VTUrlManager adds to the builder only reaches the
        // client if it is applied first.
        VTUrlManager.getInstance().with(KEY, builder);
        mOkHttpClient = builder.build();
        // The base URL is read once here; Gson parses each envelope, and the RxJava2 adapter lets
        // the API methods return observables for observe to wrap.
        mApi = new Retrofit.Builder()
                .baseUrl(UrlGenerator.getServiceHost(KEY))
                .client(mOkHttpClient)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(IBaseCloudApi.class);
    }

    @Override
    public void start(@Nullable Context context) {
        // A null context keeps any earlier one; only the application context is held, so a
        // short-lived context is not retained.
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    @Override
    public void stop() {
        // Cancels only calls still waiting in the dispatcher queue; calls already running are not
        // cancelled here.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void login(String license, LoginCallback callback) {
        // Stored before the request, so even a failed login changes what reLoginSync will use.
        mLicense = license;
        observe(mApi.login(license, DeviceUtils.getDeviceId(mContext)))
                .subscribe(new BaseObserver<LoginEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<LoginEntity> entity, long rttMs) {
                        // The session is stored before the caller is told, so CloudSession already
                        // holds it inside onLoginSuccess; null data leaves the old session in
                        // place and still reports success.
                        keepSession(entity.getData());
                        if (callback != null) {
                            callback.onLoginSuccess();
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (callback != null) {
                            callback.onLoginFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void reLoginSync() {
        // Falls back to the licence that getLicense saved when this instance has never had login
        // called.
        String license = mLicense != null ? mLicense : SharedPrefsUtils.getLicense(mContext);
        try {
            // blockingFirst blocks the calling thread and skips observe, so no BaseObserver checks
            // the code; the check below does that by hand.
            BaseEntityT<LoginEntity> entity = mApi.login(license, DeviceUtils.getDeviceId(mContext)).blockingFirst();
            // Only CODE_SUCCESS renews the session; any other code is only logged and the old
            // session stays.
            if (entity.getCode() == BaseObserver.CODE_SUCCESS) {
                keepSession(entity.getData());
            } else {
                LogUtils.w(TAG, "reLogin: code=" + entity.getCode() + ", msg=" + entity.getMsg());
            }
        } catch (RuntimeException e) {
            LogUtils.w(TAG, "reLogin: " + e);
        }
    }

    /**
     * Writes token and Cookie together into CloudSession; a null session leaves the earlier values
     * in place.
     */
    private void keepSession(@Nullable LoginEntity session) {
        if (session != null) {
            CloudSession.set(session.getToken(), session.getCookie());
        }
    }

    @Override
    public void getLicense(String activeCode, QRCodeAuthCallback callback) {
        observe(mApi.getLicense(activeCode, DeviceUtils.getDeviceId(mContext)))
                .subscribe(new BaseObserver<LicenseEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<LicenseEntity> entity, long rttMs) {
                        // A missing payload yields a null licence, which is still stored and
                        // passed on.
                        String license = entity.getData() == null ? null : entity.getData().getLicense();
                        SharedPrefsUtils.setLicense(mContext, license);
                        // The activation code is saved alongside the licence granted for it;
                        // mLicense is not touched, so reLoginSync only sees this licence while no
                        // login has run.
                        SharedPrefsUtils.setAppCode(mContext, activeCode);
                        if (callback != null) {
                            callback.onQRCodeAuthSuccess(license);
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (callback != null) {
                            callback.onQRCodeAuthFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void recognize(UploadInfo info, RecognizeCallback callback) {
        // The frame goes up as a JPEG part named frame.jpg; width, height and uploadDst are sent
        // as decimal text, e.g. a width of 1280 becomes the part "1280", and a null algContextJson
        // is sent as an empty string so that part is never missing.
        RequestBody image = RequestBody.create(MediaType.parse("image/jpeg"), info.imgData);
        observe(mApi.recognize(MultipartBody.Part.createFormData("image", "frame.jpg", image),
                text(String.valueOf(info.width)), text(String.valueOf(info.height)),
                text(String.valueOf(info.uploadDst)), text(info.algContextJson == null ? "" : info.algContextJson)))
                .subscribe(new BaseObserver<RecognizeEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<RecognizeEntity> entity, long rttMs) {
                        if (callback != null) {
                            // rttMs is passed through unchanged; the entity may still carry
                            // non-zero brs or fds codes, which are not checked here.
                            callback.onRecognizeSuccess(entity.getData(), rttMs);
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (callback != null) {
                            callback.onRecognizeFail(code, msg);
                        }
                    }
                });
    }

    /**
     * Wraps a string as a text/plain request body.
     */
    private static RequestBody text(String value) {
        return RequestBody.create(TEXT, value);
    }

    @Override
    public void getBookInfo(int bookId, int securityId, BookInfoCallback callback) {
        observe(mApi.getBookInfo(bookId, securityId)).subscribe(new BaseObserver<BookInfoEntity>() {
            @Override
            protected void onSuccess(BaseEntityT<BookInfoEntity> entity, long rttMs) {
                if (callback != null) {
                    // The payload is forwarded as is, so a success callback can receive null when
                    // the answer has no data.
                    callback.onGetBookInfoSuccess(entity.getData());
                }
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onGetBookInfoFail(code, msg);
                }
            }
        });
    }

    @Override
    public void getBookFingerData(int bookId, int securityId, GetBookFingerDataCallback callback) {
        // Asks by bookId and securityId, the pair that RecognizeEntity's BookBean carries.
        observe(mApi.getBookFingerData(bookId, securityId)).subscribe(new BaseObserver<BookFingerData>() {
            @Override
            protected void onSuccess(BaseEntityT<BookFingerData> entity, long rttMs) {
                if (callback != null) {
                    callback.onGetBookFingerDataSuccess(entity.getData());
                }
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onGetBookFingerDataFail(code, msg);
                }
            }
        });
    }

    @Override
    public void getListBookRepoPriority(int bookId, ListBookRepoPriorityCallback callback) {
        observe(mApi.getListBookRepoPriority(bookId)).subscribe(new BaseObserver<List<BookResourceLibraryInfoEntity>>() {
            @Override
            protected void onSuccess(BaseEntityT<List<BookResourceLibraryInfoEntity>> entity, long rttMs) {
                if (callback != null) {
                    // The list is forwarded unchanged and may be null if the answer has no data.
                    callback.onGetListBookResourceSuccess(entity.getData());
                }
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onGetListBookResourceFailure(code, msg);
                }
            }
        });
    }

    @Override
    public void updateBookRepo(int bookId, int repoId, BookResourceLibraryUpdateCallback callback) {
        // The payload is typed Object because success hands the caller nothing.
        observe(mApi.updateBookRepo(bookId, repoId)).subscribe(new BaseObserver<Object>() {
            @Override
            protected void onSuccess(BaseEntityT<Object> entity, long rttMs) {
                if (callback != null) {
                    callback.updateBookResourceLibrarySuccess();
                }
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.updateBookResourceLibraryFailure(code, msg);
                }
            }
        });
    }

    @Override
    public void bookSaveReason(String isbn, String reason, BookSaveReasonCallback callback) {
        observe(mApi.bookSaveReason(isbn, reason)).subscribe(new BaseObserver<BookSaveReasonEntity>() {
            @Override
            protected void onSuccess(BaseEntityT<BookSaveReasonEntity> entity, long rttMs) {
                if (callback != null) {
                    callback.onBookSaveReasonSuccess(entity.getData());
                }
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onBookSaveReasonFailure(code, msg);
                }
            }
        });
    }

    @Override
    public void userFeedback(byte[] image, FeedbackCallback callback) {
        // The image is posted as one JPEG part named feedback.jpg, with no other fields.
        RequestBody body = RequestBody.create(MediaType.parse("image/jpeg"), image);
        observe(mApi.userFeedback(MultipartBody.Part.createFormData("image", "feedback.jpg", body)))
                .subscribe(new BaseObserver<Object>() {
                    @Override
                    protected void onSuccess(BaseEntityT<Object> entity, long rttMs) {
                        if (callback != null) {
                            callback.onFeedbackSuccess();
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        if (callback != null) {
                            callback.onFeedbackFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void getDeviceConfig(DeviceConfigCallback callback) {
        // The device brand selects the config.
        observe(mApi.getDeviceConfig(DeviceUtils.getDeviceBrand())).subscribe(new BaseObserver<DeviceConfigEntity>() {
            @Override
            protected void onSuccess(BaseEntityT<DeviceConfigEntity> entity, long rttMs) {
                // Runs before the callback, so code in onGetDeviceConfigSuccess already reads the
                // new values; it is called even with a null payload.
                DeviceConfig.set(entity.getData());
                if (callback != null) {
                    callback.onGetDeviceConfigSuccess(entity.getData());
                }
            }

            @Override
            protected void onFailure(int code, String msg) {
                if (callback != null) {
                    callback.onGetDeviceConfigFail(code, msg);
                }
            }
        });
    }
}
