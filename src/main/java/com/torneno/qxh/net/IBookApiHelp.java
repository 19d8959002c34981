/*
 * Contract for the QR code request that BookApiHelper implements.
 */
package com.torneno.qxh.net;

import io.reactivex.Flowable;

public interface IBookApiHelp {

    Flowable<HttpResult<String>> getQrCode(String deviceId, String paperId);
}
