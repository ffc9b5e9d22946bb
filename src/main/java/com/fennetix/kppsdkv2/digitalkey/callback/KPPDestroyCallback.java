package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Reports the result of destroy.
 */
public abstract class KPPDestroyCallback {
    /**
     * when destroy Success
     */
    abstract public void onDestroySuccess();

    /**
     * when destroy Fail
     * @param e
     */
    abstract public void onDestroyFailure(KPPException e);
}
