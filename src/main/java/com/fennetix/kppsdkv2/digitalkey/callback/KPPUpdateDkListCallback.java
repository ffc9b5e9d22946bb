package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Reports the result of a DK list update.
 */
public abstract class KPPUpdateDkListCallback {
    /**
     * when update DKList success
     */
    abstract public void onUpdateListSuccess();

    /**
     * when update DkList fail
     * @param e
     */
    abstract public void onUpdateListFailure(KPPException e);
}
