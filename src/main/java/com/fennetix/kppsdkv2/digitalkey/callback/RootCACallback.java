package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Call back when the root certificate is available.
 */
public abstract class RootCACallback {
    /**
     * called when success to get the root certificate
     *
     * @param result certificate data array
     */
    public abstract void onGetRootCASuccess(String[] result);

    /**
     * called when failed to get the root certificate
     *
     * @param exception exception
     */
    public abstract void onGetRootCAFailure(KPPException exception);

    /**
     * called when enroll Certification succeeded
     *
     * @param cert certificate
     */
    public abstract void onEnrollSuccess(String cert);

    /**
     * called when enroll Certification failed
     *
     * @param exception exception
     */
    public abstract void onEnrollFailure(KPPException exception);
}
