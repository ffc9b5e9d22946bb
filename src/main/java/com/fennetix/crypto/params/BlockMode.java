/*
 * Maps block cipher modes to fixed integer codes, read through value or getValue(); None is 0.
 */
package com.fennetix.crypto.params;

public enum BlockMode {
    None          (0),
    ECB           (17),
    CBC           (18),
    CTR           (19),
    GCM           (20)
    ;
    public int value;

    private BlockMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
