package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Reports the result of building up to the sk begin step.
 */
public abstract class BuildToSkBeginCallback {
    /**
     * when build success
     */
    abstract public void buildSuccess();

    /**
     * when build fail
     * @param e
     */
    abstract public void buildFailure(KPPException e);
}
