package com.fennetix.kppsdkv2.digitalkey.callback;

/**
 * address is the source device of the received bytes.
 */
public interface ReceiveDataInterface {
    /**
     * called when data is received
     * @param address
     * @param receiveData
     */
     void onReceiveData(String address, byte[] receiveData);
}
