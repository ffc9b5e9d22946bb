package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

//KppSdk callback,including init success, init failure, get the digital root certificate
public abstract class KPPSdkInitCallback {
    /**
     * KppSdk init fail
     * @param exception
     */
    abstract public void onKppSdkInitFailure(KPPException exception);

    /**
     * KppSdk init success
     */
    abstract public void onKppSdkInitSuccess();

    /**
     * get root CA
     * @param getRootCACallback
     */
    abstract public void onGetRootCA(RootCACallback getRootCACallback);
}
