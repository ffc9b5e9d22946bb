/*
 * Holds an authenticator result as an integer code plus a message. The constructors derive a
 * default message from the code, and isSuccess treats only code 0 as success.
 */
package com.fennetix.uauth.model;

import app.telteno.ByteUtils;

public class UAuthResult  implements UAuthErrCode  {

    public int  errCode;
    public String      errMsg;


    /**
     * Delegates to the code-only constructor first, so a default message is always set; errMsg
     * replaces it only when ByteUtils.isEmpty does not report it empty.
     */
    public UAuthResult(int errCode,String errMsg){
        this(errCode);
        if( !ByteUtils.isEmpty(errMsg)){
            this.errMsg = errMsg;
        }
    }

    public UAuthResult(int errCode) {
        this.errCode = errCode;
        switch (this.errCode){
            case ERR_UNKNOWN:
                this.errMsg = "Unknown error";
                break;
            case ERR_BAD_PARAMETERS:
                this.errMsg= "bad parameters";
                break;
            case ERR_OK:
                this.errMsg = "ok";
                break;
            case  ERR_BUSY:
                this.errMsg = "authenticator is busy";
                break;

            // Any unlisted code gets a generic message with the number appended.
            default:
                this.errMsg = "errmsg not specified: " + errCode;
        }
    }

    public boolean isSuccess() {return this.errCode == 0 ;}

    public int getErrCode(){
        return errCode;
    }

    public String getErrMsg(){
        return errMsg;
    }

    @Override
    public String toString() {
        return "UAuthResult{" +
                "errCode=" + errCode +
                ", errMsg=\"" + errMsg + '\"' +
                '}';
    }
}
