/*
 * Maps key operation purposes to integer codes; each code is a distinct single bit (2, 4, 8, 16).
 */
package com.fennetix.crypto.params;

public enum OperationPurpose {
    KEY_PURPOSE_SIGN        (2),
    KEY_PURPOSE_VERIFY      (4),
    KEY_PURPOSE_ENCRYPT     (8),
    KEY_PURPOSE_DECRYPT     (16);

    public int value;

    private OperationPurpose(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
