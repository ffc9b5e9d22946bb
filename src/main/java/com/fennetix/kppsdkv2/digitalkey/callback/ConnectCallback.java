/*
 * Abstract callback for a connection attempt: connecting() signals progress, while success() and
 * Failure(KPPException) report the outcome.
 */
package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public abstract class ConnectCallback {
    /**
     * connecting
     */
    abstract public void connecting();

    /**
     * connect success
     */
    abstract public void success();

    /**
     * connect fail
     * @param e
     */
    abstract public void Failure(KPPException e);
}
