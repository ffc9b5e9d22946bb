/*
 * Declares only the nested Area enum, with the constants PE and PS.
 */
package com.fennetix.kppsdkv2.digitalkey.callback;

public interface CalibrationInterface {
    enum Area{
        PE,

        PS
    }

}
