package com.torneno.qxh.net;

/**
 * Envelope of an app server answer: {"returncode":int,"message":String,"data":...};
 * returncode 10000 is success.
 */
public class HttpResult<T> {
    private int returncode;
    private String message;
    private T data;

    public int getReturncode() {
        return returncode;
    }

    /**
     * The code as text, e.g. "10005"; text that is not a number leaves the code unchanged.
     */
    public void setCode(String code) {
        try {
            returncode = Integer.parseInt(code);
        } catch (NumberFormatException ignored) {
        }
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "HttpResult{returncode=" + returncode + ", message='" + message + "', data=" + data + "}";
    }
}
