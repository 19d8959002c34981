package com.dravaren.basesdk.service.basecloud.entity;

/**
 * Licence granted for an activation code.
 */
public class LicenseEntity {
    private String license;

    public String getLicense() {
        return license;
    }
}
