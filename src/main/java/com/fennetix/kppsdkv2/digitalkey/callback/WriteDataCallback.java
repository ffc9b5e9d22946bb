package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Call back when write data complete.
 */
public abstract class WriteDataCallback {
    /**
     * called when success to send data.
     */
    public abstract void onSuccess();

    /**
     * called when failed to send datas.
     *
     * @param e exception
     */
    public abstract void onFailure(KPPException e);
}
