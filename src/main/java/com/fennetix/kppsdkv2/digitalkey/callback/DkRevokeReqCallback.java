package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * On success the signed revoke request is returned as a String.
 */
public abstract class DkRevokeReqCallback {
    /**
     * when signs success
     * @param signData
     */
    abstract public void onSignSuccess(String signData);

    /**
     * when signs fail
     * @param e
     */
    abstract public void onSignFailure(KPPException e);
}
