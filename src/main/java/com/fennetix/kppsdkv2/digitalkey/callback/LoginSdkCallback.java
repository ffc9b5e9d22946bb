/*
 * Abstract callback for SDK login: onSuccess() takes no data and onFailure() receives the
 * KPPException that describes the failure.
 */
package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public abstract class LoginSdkCallback {
    /**
     * login success
     */
    abstract public void onSuccess();

    /**
     * login fail
     * @param exception
     */
    abstract public void onFailure(KPPException exception);
}
