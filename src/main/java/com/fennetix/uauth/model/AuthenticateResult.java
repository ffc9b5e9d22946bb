/*
 * Wraps the outcome of an authentication: a UAuthResult holding the error code and message and,
 * only on success, the parameters that were produced. Every accessor delegates to one of these two
 * objects.
 */
package com.fennetix.uauth.model;

import app.telteno.ByteUtils;

import com.fennetix.common.utils.JsonUtils;

public class AuthenticateResult {
    public AuthenticateParameters parameters;
    public UAuthResult result;

    /**
     * If authenticating was successful, this is the info.
     */
    public AuthenticateResult(AuthenticateParameters parameters) {
        result = new UAuthResult(UAuthErrCode.ERR_OK);
        this.parameters = parameters;
    }

    /**
     * If authenticating was failed, this is failed result.
     * @param errCode
     */
    public AuthenticateResult(int errCode) {
        // parameters stays null here, so getSerializedParameters and getAttestablePubKeyModel may
        // only be used on a success result.
        result = new UAuthResult(errCode);
    }

    public AuthenticateResult(int errCode, String errMsg) {
        UAuthResult result = new UAuthResult(errCode);
        // If ByteUtils.isEmpty reports the message empty, the message that UAuthResult set for
        // itself is kept.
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

    public AuthenticateParameters getParameters() {
        return parameters;
    }

    public String getSerializedParameters() {
        // Passing the runtime class makes Gson serialize the fields of the actual parameters
        // subclass.
        return JsonUtils.gson.toJson(parameters, parameters.getClass());
    }

    public AttestablePubKeyModel getAttestablePubKeyModel() {
        return parameters.getAttestablePubKeyModel();
    }
}
