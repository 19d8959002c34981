/*
 * Lazily created single instance that builds a BookServerApi proxy from the shared Retrofit when
 * it is constructed. It forwards getQrCode, sending paperId as the server's "code" query
 * parameter.
 */
package com.torneno.qxh.net;

import io.reactivex.Flowable;

/**
 * <pre>
 * desc   : 书本相关请求
 * </pre>
 */
public class BookApiHelper implements IBookApiHelp {
    private  static  BookApiHelper instance;
    private final BookServerApi mServerApi;


    public static  BookApiHelper getInstance() {
        if (instance == null) {
            instance = new BookApiHelper();
        }
        return instance;
    }

    private BookApiHelper() {
        mServerApi = RetrofitRetriver.getRetrofit().create(BookServerApi.class);
    }

    @Override
    public Flowable<HttpResult<String>> getQrCode(String deviceId, String paperId) {
        return mServerApi.getQrCode(deviceId, paperId);
    }

}
