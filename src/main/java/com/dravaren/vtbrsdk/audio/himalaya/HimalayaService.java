/*
 * Fetches one page of an album's audio list from a remote HTTP service through Retrofit, signs
 * each request and reports the result to an optional callback. The constructor builds a single
 * OkHttp client and Retrofit proxy that every request reuses. getHimalayaAudio computes a
 * signature from the fixed key, secret and serial plus the caller's device id, passes the Retrofit
 * observable to the inherited observe(), and subscribes a BaseObserver that relays success or
 * failure. cancelAll works on the same client's dispatcher, so it only touches calls made through
 * this instance.
 */
package com.dravaren.vtbrsdk.audio.himalaya;

import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.dravaren.basesdk.common.utils.LogUtils;
import com.dravaren.basesdk.common.utils.MD5Utils;
import com.dravaren.basesdk.network.base.BaseObserver;
import com.dravaren.basesdk.network.base.ObjectLoader;
import com.dravaren.basesdk.service.base.BaseEntityT;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class HimalayaService extends ObjectLoader {
    private static final String TAG = HimalayaService.class.getSimpleName();

    /**
     * The system property "vt.himalaya.host" overrides the host. Retrofit rejects a base URL that
     * does not end in '/', so an override needs the trailing slash.
     */
    private static final String BASE_URL = System.getProperty("vt.himalaya.host", "http://api.ximalaya.com/ximalayaos-picture-book/");
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";
    private static final String SN = "YOUR_SN";

    private OkHttpClient mOkHttpClient;
    private Retrofit mRetrofit;
    private IHimalayaService mHimalayaService;

    public HimalayaService() {
        // callTimeout limits the whole call, including connecting, writing, reading and any retry,
        // to 8 seconds.
        mOkHttpClient = new OkHttpClient.Builder()
                                        .callTimeout(8, TimeUnit.SECONDS)
                                        .retryOnConnectionFailure(true)
                                        .build();
        mRetrofit = new Retrofit.Builder()
                                .baseUrl(BASE_URL)
                                .client(mOkHttpClient)
                                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                                .addConverterFactory(GsonConverterFactory.create())
                                .build();
        // The proxy turns each IHimalayaService method into an HTTP call that returns an RxJava2
        // type.
        mHimalayaService = mRetrofit.create(IHimalayaService.class);
    }

    public void getHimalayaAudio(String albumId,
                                 String pageIndex,
                                 String deviceId,
                                 @Nullable HimalayaAudioCallback callback) {

        LogUtils.i(TAG, "start");

        // Apart from the constants, the signature depends only on deviceId, so one device always
        // sends the same sig.
        String sig = generateSig(APP_SECRET, APP_KEY, SN, deviceId);
        observe(mHimalayaService.getHimalayaAudio(albumId, pageIndex, deviceId, APP_KEY, SN, sig))
                .subscribe(new BaseObserver<HimalayaAudioEntity>() {
                    @Override
                    protected void onSuccess(BaseEntityT<HimalayaAudioEntity> baseEntityT, long oldVersion) {
                        LogUtils.i(TAG, "complete");

                        if (null != callback) {
                            // Only the info payload reaches the callback; the rest of the envelope
                            // is dropped.
                            callback.onGetAudioSuccess(baseEntityT.getInfo());
                        }
                    }

                    @Override
                    protected void onFailure(int code, String msg) {
                        LogUtils.w(TAG, "code:" + msg);

                        if (null != callback) {
                            callback.onGetAudioFail(code, msg);
                        }
                    }
                });
    }

    public void cancelAll() {
        if (null == mOkHttpClient) {
            return;
        }
        // Only calls still waiting in the dispatcher queue are cancelled; calls the dispatcher has
        // already started are left to finish.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            call.cancel();
        }
    }

    private String generateSig(String secretKey, String appKey, String sn, String deviceId) {
        // The argument order here differs from generateSig's: appKey comes first and secretKey
        // second.
        HimalayaSig sig = new HimalayaSig(appKey, secretKey, deviceId, sn);
        // The digest is taken over the Gson JSON of HimalayaSig, so renaming its fields changes
        // the signature. Gson omits null fields by default, so a null deviceId removes that key
        // from the hashed text.
        return MD5Utils.md5Encrypt(new Gson().toJson(sig));
    }

    private class HimalayaSig {
        String appKey;
        String appSecret;
        String deviceId;
        String sn;
        HimalayaSig(String appKey, String appSecret, String deviceId, String sn) {
            this.appKey = appKey;
            this.appSecret = appSecret;
            this.deviceId = deviceId;
            this.sn = sn;
        }
    }

}
