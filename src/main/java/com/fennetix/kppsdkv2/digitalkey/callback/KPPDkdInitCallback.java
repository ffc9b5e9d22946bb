package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * onDKDInitStart hands the caller a callback for the root CA before the flow ends.
 */
public abstract class KPPDkdInitCallback {
    /**
     * start DKD init
     * @param getRootCACallback
     */
    abstract public void onDKDInitStart(RootCACallback getRootCACallback);

    /**
     * DKD init success
     */
    abstract public void onDKDInitSuccess();

    /**
     * DKD init fail
     * @param e
     */
    abstract public void onDKDInitFailure(KPPException e);

}
