package com.torneno.qxh.net;

import io.reactivex.Flowable;

/**
 * Data access of the app: the book API calls go to BookApiHelper.
 */
public class DataManager implements IDataManager {

    private static final class Holder {
        private static final DataManager INSTANCE = new DataManager();
    }

    public static DataManager getInstance() {
        return Holder.INSTANCE;
    }

    private DataManager() {
    }

    @Override
    public Flowable<HttpResult<String>> getQrCode(String deviceId, String paperId) {
        return BookApiHelper.getInstance().getQrCode(deviceId, paperId);
    }
}
