package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Reports the result of BLE init.
 */
abstract public class KPPBleInitCallback {
    /**
     * ble init success
     */
    abstract public void BleInitSuccess();

    /**
     * ble init fail
     * @param e
     */
    abstract public void BleInitFailure(KPPException e);
}
