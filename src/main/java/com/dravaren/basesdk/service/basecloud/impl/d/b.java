package com.dravaren.basesdk.service.basecloud.impl.d;

/**
 * Session of the SDK cloud: the token and Cookie that login stores and every request sends.
 * Read from OkHttp threads, hence volatile.
 */
public class b {
    private static volatile String sToken;
    private static volatile String sCookie;

    public static void set(String token, String cookie) {
        sToken = token;
        sCookie = cookie;
    }

    /**
     * The token.
     */
    public static String c() {
        return sToken;
    }

    /**
     * The Cookie header.
     */
    public static String b() {
        return sCookie;
    }
}
