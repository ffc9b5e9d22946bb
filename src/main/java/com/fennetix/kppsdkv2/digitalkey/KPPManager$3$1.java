package com.fennetix.kppsdkv2.digitalkey;

import app.dorletec.Logger;

import com.fennetix.kppsdkv2.digitalkey.callback.AuthenticateCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Second step of DKD init: it forwards the authenticator result to the init callback held by the
 * outer login callback.
 */
public class KPPManager$3$1 extends AuthenticateCallback {

    public final KPPManager$3 outer;

    public KPPManager$3$1(KPPManager$3 kpp) {
        outer = kpp;
    }

    @Override
    public void onSuccess() {
        outer.callback.onDKDInitSuccess();
    }

    @Override
    public void onFailure(KPPException exception) {
        Logger.logError(KPPManager.TAG, "Set authenticator failed: " + exception.getDescription());
        // On failure the exception is logged first, then passed on unchanged.
        outer.callback.onDKDInitFailure(exception);
    }
}
