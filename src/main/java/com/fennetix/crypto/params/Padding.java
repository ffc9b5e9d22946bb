/*
 * Maps padding schemes to integer codes via getValue(); NoPadding is 0 and the others are 33, 35
 * and 38.
 */
package com.fennetix.crypto.params;

public enum Padding {

    NoPadding              (0),
    OAEPPadding            (33),
    PKCS1Padding           (35),
    PKCS5Padding           (38)
    ;
    public int value;

    private Padding(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
