package com.fennetix.kppsdkv2.digitalkey.callback;

import com.fennetix.kppsdkv2.digitalkey.exception.KPPException;

/**
 * Reports the result of an instruction list request.
 */
public abstract class RequestInstructionListCallback {
    /**
     * when request success
     */
    abstract public void onSuccess();

    /**
     * when request fail
     * @param e
     */
    abstract public void onFailure(KPPException e);
}
