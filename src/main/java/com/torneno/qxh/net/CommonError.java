/*
 * Checked exception that can carry an okhttp Response together with an error code, a detail string
 * and a body string. Its constructors mirror Exception's, with optional variants that take a
 * Response. The code, detail and body are set afterwards through setters, and nothing here fills
 * them from the Response.
 */
package com.torneno.qxh.net;

import okhttp3.Response;

public class CommonError extends Exception {
    private Response response;

    private String errorDetail;

    /**
     * Stays 0 until setErrorCode is called, so 0 means that no code was set.
     */
    private int errorCode = 0;

    private String errorBody;

    public CommonError() {
    }

    public CommonError(String message) {
        super(message);
    }

    public CommonError(String message, Throwable cause) {
        super(message, cause);
    }

    public CommonError(String message, Response response) {
        super(message);
        this.response = response;
    }

    public CommonError(String message, Response response, Throwable cause) {
        super(message, cause);
        this.response = response;
    }

    public CommonError(Throwable cause) {
        super(cause);
    }

    /**
     * This constructor leaves both the message and the cause null; only the Response is kept.
     */
    public CommonError(Response response) {
        this.response = response;
    }

    public CommonError(Response response, Throwable cause) {
        super(cause);
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }

    public void setErrorDetail(String msg) {
        errorDetail = msg;
    }

    public String getErrorDetail() {
        return errorDetail;
    }

    public void setErrorCode(int code) {
        errorCode = code;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }

}
