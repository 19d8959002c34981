package com.dravaren.basesdk.service.paycloud.entity;

/**
 * result: DELIVER (paid), NO_SHIPPED (not paid yet), PAYMENT_TIMEOUT or another failure.
 */
public class PayOrderStatusEntity {
    private String result;

    public String getResult() {
        return result;
    }
}
