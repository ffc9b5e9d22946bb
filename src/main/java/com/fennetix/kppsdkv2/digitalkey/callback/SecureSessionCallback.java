package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Call back when the secure session is build.
 */
public abstract class SecureSessionCallback {
    /**
     * called when success to build secure session.
     */
    public abstract void buildSecureSessionSuccess();

    /**
     * called when failed to build secure session.
     *
     * @param exception exception
     */
    public abstract void buildSecureSessionFailure(KPPException exception);

    /**
     * called when success to build to SkBegin.
     */
    public abstract void buildToSkBeginSuccess();

    /**
     * called when failed to build to SkBegin.
     *
     * @param exception exception
     */
    public abstract void buildToSkBeginFailure(KPPException exception);
}
