package com.torneno.qxh.net;

/**
 * <pre>
 * desc   :  简单的回调
 * </pre>
 */
public interface SimpleCallback<T> {

    /**
     * 成功
     *
     * @param data data
     */
    void onSuccess(T data);

    /**
     * 失败
     *
     * @param error error
     * @param data  data
     */
    void onFailure(AppError error, T data);
}
