package com.fennetix.kppsdkv2.digitalkey;

import app.dorletec.Logger;

import android.content.Context;

import com.fennetix.kppsdkv2.digitalkey.callback.KPPDkdInitCallback;
import com.fennetix.kppsdkv2.digitalkey.callback.LoginSdkCallback;
import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * First step of DKD init: login success leads to setAuthenticator, and only after that does
 * onDKDInitSuccess fire.
 */
public class KPPManager$3 extends LoginSdkCallback {
    public final Context context;
    public final int authenticatorId;
    public final KPPDkdInitCallback callback;

    public final KPPManager kppManager;

    public KPPManager$3(KPPManager kpp, Context context, int authenticatorId, KPPDkdInitCallback callback) {
        this.kppManager = kpp;
        this.context = context;
        this.authenticatorId = authenticatorId;
        this.callback = callback;
    }

    @Override
    public void onSuccess() {
        // The flag true and the id given by the caller go to setAuthenticator; the nested callback
        // ends the flow.
        kppManager.setAuthenticator(context,
                authenticatorId,
                true,
                new KPPManager$3$1(this));
    }

    @Override
    public void onFailure(KPPException e) {
        // A login failure ends the flow, and setAuthenticator is never called.
        Logger.logError(KPPManager.TAG, "Login failed: " + e.getDescription());
        callback.onDKDInitFailure(e);
    }
}
