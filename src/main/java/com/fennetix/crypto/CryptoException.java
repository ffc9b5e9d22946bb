/*
 * Unchecked exception that carries an ErrorCode built from a native integer result. The
 * no-argument form uses code 0, and getMessage embeds the code's string form.
 */
package com.fennetix.crypto;

import app.kpp.errors.ErrorCode;

public class CryptoException extends RuntimeException {
    public static final long serialVersionUID = 1L;
    public final ErrorCode errorCode;

    public CryptoException() {
        errorCode = new ErrorCode(0);
    }

    public CryptoException(int errCode) {
        errorCode = new ErrorCode(errCode);
    }

    @Override
    public String getMessage() {
        return String.format("Crypto exception(code=%s)",
                errorCode.toString());
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
