/*
 * Abstract callback for a disconnect request: success() takes no data and Failure() receives the
 * KPPException.
 */
package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public abstract class DisconnectCallback {
    /**
     * disconnect success
     */
    abstract public void success();

    /**
     * disconnect fail
     * @param e
     */
    abstract public void Failure(KPPException e);
}
