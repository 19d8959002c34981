/*
 * Unchecked exception whose type and message are stored only in its own fields, not passed to
 * RuntimeException.
 */
package com.torneno.qxh.net;

/**
 * <pre>
 * desc   : SessionId错误
 * </pre>
 */
public class SessionError extends RuntimeException {

    private int mType;
    private String mMessage;

    public SessionError(int type, String message) {
        mType = type;
        mMessage = message;
    }
}
