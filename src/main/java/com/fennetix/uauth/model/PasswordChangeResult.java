/*
 * Carries the UAuthResult of a password change, built either from a success flag or from an
 * explicit error code and an optional message.
 */
package com.fennetix.uauth.model;

import app.telteno.ByteUtils;

public class PasswordChangeResult {
    public UAuthResult result;

    /**
     * rc is unboxed, so it must not be null; true maps to ERR_OK and false to ERR_UNKNOWN.
     */
    public PasswordChangeResult(Boolean rc) {
        if (rc)
            result = new UAuthResult(UAuthErrCode.ERR_OK);
        else
            result = new UAuthResult(UAuthErrCode.ERR_UNKNOWN);
    }

    /**
     * if response was failed, this is failed result.
     * @param errCode
     */
    public PasswordChangeResult(int errCode) {
        result = new UAuthResult(errCode);
    }

    public PasswordChangeResult(int errCode, String errMsg) {
        UAuthResult result = new UAuthResult(errCode);
        if (!ByteUtils.isEmpty(errMsg)) {
            result.errMsg = errMsg;
        }
        this.result = result;
    }

    /**
     * {@link UAuthErrCode}
     * @return error code
     */
    public int getErrorCode() {
        return result.getErrCode();
    }

    public String getErrorMsg() {
        return result.getErrMsg();
    }
}
