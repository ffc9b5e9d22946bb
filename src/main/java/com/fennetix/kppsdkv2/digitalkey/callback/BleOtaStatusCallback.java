package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Reports BLE OTA progress, from the need check through to success or failure.
 */
public abstract class BleOtaStatusCallback {
    /**
     * tell users if need to exec ota
     * @param needBleOta
     */
    abstract public void needUpdateOta(boolean needBleOta);

    /**
     * tell users if already up-to-date
     */
    abstract public void alreadyUpToDate();

    /**
     * tell users the update is completed
     */
    abstract public void updateOtaSuccess();

    /**
     * tell users the progress of update
     * @param finished
     * @param total
     */
    abstract public void updateOtaProcess(int finished, int total);

    /**
     * tell users update fail
     * @param bleException
     */
    abstract public void updateOtaFailure(KPPException bleException);

}
