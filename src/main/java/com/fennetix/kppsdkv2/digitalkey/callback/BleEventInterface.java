package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Receives BLE and secure-session state changes for a device address; e may carry the cause when a
 * state reports a failure.
 */
public interface BleEventInterface {

    /**
     * event
     */
    public enum State {
        /**
         * connecting
         */
        CONNECTING,
        /**
         * connected
         */
        CONNECTED,
        /**
         * connecting failed
         */
        CONNECT_FAIL,
        /**
         * disconnected
         */
        DISCONNECTED,
        /**
         * ble is not opened
         */
        BLE_NOT_OPEN,
        /**
         * ble time out disconnect
         */
        TIMEOUT_DISCONNECT,
        /**
         * ble not found
         */
        NOT_FOUND,
        /**
         * build secure session success
         */
        BUILD_SECURE_SESSION_SUCCESS,
        /**
         * build secure session failure
         */
        BUILD_SECURE_SESSION_FAILURE,
        /**
         * building secure session
         */
        BUILDING_SECURE_SESSION,
        /**
         * secure session disconnect
         */
        SECURE_SESSION_DISCONNECTED,
        /**
         * ble on
         */
        BLE_ON,
        /**
         * ble off
         */
        BLE_OFF,
        /**
         * dkv sync begin
         */
        SYNC_DKV_BEGIN,
        /**
         * dkv sync end
         */
        SYNC_DKV_END,
    }

    /**
     * when BLE changes
     * @param address
     * @param state
     * @param e
     */
    void onBleEvent(String address, State state, KPPException e);
}
