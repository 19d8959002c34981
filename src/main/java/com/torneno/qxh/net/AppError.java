/*
 * Unchecked exception that carries an int code, such as NETWORK_OFFLINE, along with a detail
 * message and an optional Throwable. The message given to the constructor goes to both
 * RuntimeException and mDetailMessage. The Throwable is kept in its own field, so it is not what
 * getCause() returns.
 */
package com.torneno.qxh.net;

/**
 * <pre>
 * desc   : 应用程序异常
 * </pre>
 */
public class AppError extends RuntimeException {

    public static final int NETWORK_OFFLINE = 1;
    public static final int UPLOAD_AUDIO_NULL_SCHOOL_ID = 2;

    private int mCode;
    private String mDetailMessage;
    private Throwable mThrowable;

    public AppError(int code) {
        // With a code only, the detail message is empty, never null.
        this(code, "");
    }

    public AppError(int code, String detailMessage) {
        super(detailMessage);
        mCode = code;
        mDetailMessage = detailMessage;
    }

    public int getCode() {
        return mCode;
    }

    public void setCode(int code) {
        mCode = code;
    }

    public String getDetailMessage() {
        return mDetailMessage;
    }

    /**
     * This changes only the stored field, so getMessage() still returns the message given to the
     * constructor.
     */
    public void setDetailMessage(String detailMessage) {
        mDetailMessage = detailMessage;
    }

    public Throwable getThrowable() {
        return mThrowable;
    }

    public void setThrowable(Throwable throwable) {
        mThrowable = throwable;
    }

    @Override
    public String toString() {
        return "AppError{" +
                "mCode=" + mCode +
                ", mDetailMessage='" + mDetailMessage + '\'' +
                ", mThrowable=" + mThrowable +
                '}';
    }

}
