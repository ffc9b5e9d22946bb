/*
 * Abstract callback for an adjust-gear result: onSuccess() takes no data and onFailure() receives
 * the KPPException.
 */
package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

public abstract class AdjustGearCallback {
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
