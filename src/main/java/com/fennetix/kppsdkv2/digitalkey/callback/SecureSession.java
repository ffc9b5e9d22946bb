/*
 * Holds the mutable state of one secure session: flags for whether a session exists or is being
 * built, whether an operation is pending, whether the vehicle is initialised and whether SkEnd is
 * ready, plus pending operation bytes, a task and its result callback. Fields are public, so
 * callers may use them directly or through the accessors, and nothing here synchronises access.
 */
package com.fennetix.kppsdkv2.digitalkey.callback;

import kpp.callback.ResultCallback;

/**
 * the mode of secure session build and valid operation.
 */
public class SecureSession {

    public boolean hasSecureSession = false;

    public boolean isBuildingSecureSession = false;

    public boolean hasOperation = false;

    public boolean isVehicleInit = false;

    public boolean isSkEndReady = false;

    //operation data
    public byte[] data;

    /**
     * Stored together with its callback by setTaskHandler, which replaces any earlier pair.
     */
    public Runnable run;

    public ResultCallback<Void> dataCallback;

    public void setOperationData(byte[] data) {
        this.data = data;
    }

    public void setTaskHandler(Runnable run, ResultCallback<Void> dataCallback) {
        clear();
        this.run = run;
        this.dataCallback = dataCallback;
    }

    public byte[] getOperationData() {
        return data;
    }

    public void clearOperationData() {
        data = null;
    }

    public Runnable getTaskHandler() {
        return run;
    }

    public ResultCallback<Void> getDataCallback() {
        return dataCallback;
    }

    public boolean hasSecureSession() {
        return hasSecureSession;
    }

    public void setHasSecureSession(boolean hasSecureSession) {
        this.hasSecureSession = hasSecureSession;
    }

    public boolean isBuildingSecureSession() {
        return isBuildingSecureSession;
    }

    public void setBuildingSecureSession(boolean buildingSecureSession) {
        isBuildingSecureSession = buildingSecureSession;
    }

    public boolean isHasOperation() {
        return hasOperation;
    }

    public boolean isVehicleInit() {
        return isVehicleInit;
    }

    public void setVehicleInit(boolean vehicleInit) {
        isVehicleInit = vehicleInit;
    }

    public void setHasOperation(boolean hasOperation) {
        this.hasOperation = hasOperation;
    }

    public boolean isSkEndReady() {
        return isSkEndReady;
    }

    public void setSkEndReady(boolean skEndReady) {
        isSkEndReady = skEndReady;
    }

    /**
     * Resets only the task; the operation data, the callback and every flag keep their values.
     */
    public void clear() {
        run = null;
    }

}
