package com.fennetix.kppsdkv2.digitalkey.callback;

/**
 * Call back for vehicle status.
 */
public abstract class VehicleStatusCallback {
    /**
     * called success to get vehicle status.
     *  @param result vehicle status data
     */
    public abstract void vehicleStatus(byte[] result);
}
