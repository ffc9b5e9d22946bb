/*
 * Abstract callback for authentication results: onSuccess() takes no data and onFailure() receives
 * a KPPException.
 */
package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public abstract class AuthenticateCallback {
    /**
     * success
     */
    abstract public void onSuccess();

    /**
     * failure
     * @param e
     */
    abstract public void onFailure(KPPException e);
}
