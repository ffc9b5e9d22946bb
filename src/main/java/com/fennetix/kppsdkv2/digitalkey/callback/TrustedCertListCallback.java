package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Call back when the trusted certificate list is available.
 */
public abstract class TrustedCertListCallback {
    /**
     * called when success to get the trust certificate list
     *
     */
    public abstract void onSuccess();

    /**
     * called when failed to get the trusted certificate list
     *
     * @param e exception
     */
    public abstract void onFailure(KPPException e);
}
