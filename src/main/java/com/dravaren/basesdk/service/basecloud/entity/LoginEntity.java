package com.dravaren.basesdk.service.basecloud.entity;

/**
 * Session of a login: the token and Cookie headers of later requests.
 */
public class LoginEntity {
    private String token;
    private String cookie;

    public String getToken() {
        return token;
    }

    public String getCookie() {
        return cookie;
    }
}
