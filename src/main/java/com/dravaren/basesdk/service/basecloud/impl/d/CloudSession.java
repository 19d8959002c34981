package com.dravaren.basesdk.service.basecloud.impl.d;

/**
 * Session of the SDK cloud: the token and Cookie that login stores and every request sends.
 * Read from OkHttp threads, hence volatile. Empty, never null, before a login succeeds: the token
 * refresh puts both into headers, which take no null.
 */
public class CloudSession {
    private static volatile String sToken = "";
    private static volatile String sCookie = "";

    public static void set(String token, String cookie) {
        sToken = token == null ? "" : token;
        sCookie = cookie == null ? "" : cookie;
    }

    /**
     * The token.
     */
    public static String getToken() {
        return sToken;
    }

    /**
     * The Cookie header.
     */
    public static String getCookie() {
        return sCookie;
    }
}
