/*
 * Declares no fields, so Gson creates an empty instance whatever the licence data holds.
 */
package com.dravaren.basesdk.service.paycloud.entity;

public class LicenseInfoEntity {
}
