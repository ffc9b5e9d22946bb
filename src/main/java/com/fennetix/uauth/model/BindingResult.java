package com.fennetix.uauth.model;

import app.telteno.ByteUtils;

import com.fennetix.common.utils.JsonUtils;

/**
 * Success carries parameters; the error constructors leave parameters null.
 */
public class BindingResult {
    public BindingParameters parameters;
    public UAuthResult result;

    /**
     * If authenticator response was successful, this is the response info.
     */
    public BindingResult(BindingParameters parameters) {
        result = new UAuthResult(UAuthErrCode.ERR_OK);
        this.parameters = parameters;
    }

    /**
     * if authenticator response was failed, this is failed result.
     * @param errCode
     */
    public BindingResult(int errCode) {
        result = new UAuthResult(errCode);
    }

    public BindingResult(int errCode, String errMsg) {
        UAuthResult result = new UAuthResult(errCode);
        // Null or empty messages are ignored so the code's default message survives.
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

    public BindingParameters getParameters() {
        return parameters;
    }

    public String getSerializedParameters() {
        // Throws NullPointerException on a result built from an error code, since parameters is
        // null.
        return JsonUtils.gson.toJson(parameters, parameters.getClass());
    }
}
