package com.fennetix.kppsdkv2.digitalkey.callback;

/**
 * Failure gives only a message string, not a KPPException.
 */
public abstract class ChangePassWordCallback {


    /**
     * when change success
     */
    abstract public void onChangePassWordSuccess();

    /**
     * when change fail
     * @param errorMessage
     */
    abstract public void onChangePassWordFailure(String errorMessage);
}
