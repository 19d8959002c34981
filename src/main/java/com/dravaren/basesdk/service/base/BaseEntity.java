package com.dravaren.basesdk.service.base;

/**
 * Envelope of every SDK cloud answer: {"code":int,"msg":String,...}; code 0 is success.
 */
public class BaseEntity {
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
