package com.fennetix.kppsdkv2.digitalkey.callback;

/**
 * There is no failure method; only success is reported.
 */
public abstract class DkvCallback {
    /**
     * when get success
     * @param dkid
     * @param dkv
     */
    abstract public void onGetDkvSuccess(String dkid, String dkv);
}
