package com.fennetix.uauth.model;

public interface UAuthErrCode {

    /**
     * Success, no error.
     */
    int ERR_OK                   = 0;

    /**
     * Application's key does not exists, application should configure it again.
     */
    int ERR_APP_KEY_NOT_EXIST    = 101;

    /**
     * Business's key does not exists, business should configure it again.
     */
    int ERR_BIZ_KEY_NOT_EXIST    = 102;

    /**
     * The device is in use.
     */
    int ERR_BUSY                 = 103;

    /**
     * There is no biometric enrolled in the device.
     */
    int ERR_NO_FINGERPRINT_ENROLLED = 104;

    /**
     * The scene is invalid.
     */
    int ERR_INVALID_SCENE        = 105;

    /**
     * The current business is already bound.
     */
    int ERR_ALREADY_BIND         = 106;

    /**
     * PIN code does not match current PIN code in the device.
     */
    int ERR_INVALID_PASSWORD     = 107;

    /**
     * Not documented; the nearby comments describe related PIN checks.
     */
    int ERR_DIFFERENT_PASSWORD   = 108;

    /**
     * Failed too many times.
     */
    int ERR_FAILED_TOO_MANY_TIMES = 109;

    /**
     * One or more parameters may be null or empty.
     */
    int ERR_BAD_PARAMETERS       = -65530;

    /**
     * The format of the signature may be invalid.
     */
    int ERR_BAD_FORMAT           = -65531;

    /**
     * Mac verification dose not success.
     */
    int ERR_MAC_INVALID        = -53135;

    /**
     * The status is invalid, current service may be unavailable.
     */
    int ERR_BAD_STATE            = -65529;

    /**
     * The current service is not supported.
     */
    int ERR_NOT_SUPPORTED        = -65526;

    /**
     * An unknown error occurred.
     */
    int ERR_UNKNOWN              = -65536;

    /**
     * The user cancels the authentication.
     */
    int ERR_USER_CANCEL          = -65525;
}
