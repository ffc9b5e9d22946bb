package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * On success the instruction bytes are returned to the caller.
 */
public abstract class CarOperationCallback {
    /**
     * operation success
     * @param instruction
     */
    abstract public void onOperationSuccess(byte[] instruction);

    /**
     * operation fail
     * @param e
     */
    abstract public void onOperationFailure(KPPException e);
}
