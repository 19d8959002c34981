package com.dravaren.basesdk.service.base;

/**
 * Envelope with a payload: "data", or "info" for services that answer under that name.
 */
public class BaseEntityT<T> extends BaseEntity {
    private T data;
    private T info;

    public T getData() {
        return data;
    }

    public T getInfo() {
        return info;
    }
}
