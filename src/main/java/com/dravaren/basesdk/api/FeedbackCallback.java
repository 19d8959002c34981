/*
 * Receives the result of a feedback upload: success, or a code with a message.
 */
package com.dravaren.basesdk.api;

public interface FeedbackCallback {
    void onFeedbackSuccess();

    void onFeedbackFail(int code, String msg);
}
