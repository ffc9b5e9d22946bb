package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * On success the signed share request is returned as a String.
 */
public abstract class DkShareReqCallback {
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
