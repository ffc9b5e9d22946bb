package com.fennetix.kppsdkv2.digitalkey.callback;

import android.os.RemoteException;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Both methods may throw RemoteException, so callers across a binder must handle it.
 */
public abstract class ForwardToTspCallback {

    /**
     * forward to tsp success
     * @param response
     * @throws RemoteException
     */
    abstract public void onForwardToTspSuccess(String response) throws RemoteException;

    /**
     * forward to tsp fail
     * @param e
     * @throws RemoteException
     */
    abstract public void onForwardToTspFailure(KPPException e) throws RemoteException;
}
