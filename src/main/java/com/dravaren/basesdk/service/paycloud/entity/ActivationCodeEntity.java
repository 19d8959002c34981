package com.dravaren.basesdk.service.paycloud.entity;

/**
 * Activation of this device: endDate "yyyy-MM-dd HH:mm:ss", extendCir days of grace (-1: no
 * renewal tip).
 */
public class ActivationCodeEntity {
    private String endDate;
    private int extendCir;

    public String getEndDate() {
        return endDate;
    }

    public int getExtendCir() {
        return extendCir;
    }
}
