/*
 * Receives the licence info entity on success, or a failure code and message.
 */
package com.dravaren.basesdk.service.paycloud.callback;

import com.dravaren.basesdk.service.paycloud.entity.LicenseInfoEntity;

public interface LicenseInfoCallback {
    void onGetLicenseInfoSuccess(LicenseInfoEntity entity);

    void onGetLicenseInfoFailure(int code, String msg);
}
