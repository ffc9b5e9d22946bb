/*
 * Unchecked exception that carries a UAuthResult. No message is passed to the superclass, so
 * getMessage renders the result through its toString instead.
 */
package com.fennetix.uauth.model;

import app.telteno.ByteUtils;

public class UAuthException extends RuntimeException {
    public UAuthResult result;

    public UAuthException(int errCode, String errMsg) {
        UAuthResult result = new UAuthResult(errCode);
        // An empty message leaves the message UAuthResult set for itself.
        if (!ByteUtils.isEmpty(errMsg)) {
            result.errMsg = errMsg;
        }
        this.result = result;
    }

    public UAuthException(int errCode) {
        this.result = new UAuthResult(errCode);
    }

    public UAuthException(UAuthResult result) {
        super();
        this.result = result;
    }

    @Override
    public String getMessage() {
        return result.toString();
    }

    public UAuthResult getResult() {
        return result;
    }
}
