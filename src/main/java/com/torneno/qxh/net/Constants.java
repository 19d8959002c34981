/*
 * Integer codes and intervals shared by the network layer. Subscribers compare each HttpResult
 * return code against RET_SUCCESS.
 */
package com.torneno.qxh.net;

public class Constants {

    public static final int SIGN_CARD_TYPE_TEACHER = 1;
    public static final int SIGN_CARD_TYPE_STUDENT = 2;

    public static final int RET_SUCCESS = 10000;
    public static final int RET_COOKIE_ERROR = 102;

    public static final int NO_VERSION = 20101;

    public static final int RET_SESSIONID_OVERDATE = 104;//当前sessionId过期

    public static final int RETRY_INTERVAL_TIME_SECOND = 20;

    /**
     * 60 * 60 gives 3600 seconds.
     */
    public static final int POLLING_INTERVAL_TIME_SECOND = 60 * 60;
    //请求成功时服务器返回的返回码
    public static final int HTTP_SUCCESS_CODE = 10000;
}
