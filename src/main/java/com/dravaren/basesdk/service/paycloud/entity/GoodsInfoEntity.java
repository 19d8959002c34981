package com.dravaren.basesdk.service.paycloud.entity;

/**
 * The renewal goods offered by QR-code payment.
 */
public class GoodsInfoEntity {
    private long id;
    private String desc;

    public long getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }
}
