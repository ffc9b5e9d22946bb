package com.fennetix.crypto.params;

/**
 * Each constant carries a fixed integer code that getValue returns, so the codes must stay stable
 * when constants are added or reordered.
 */
public enum Algorithm {

    /* RSA */
    RSA           (1),
    /** Elliptic Curve Cryptography */
    EC            (2),
    /** Advanced Encryption Standard symmetric encryption algorithm */
    AES           (3),
    /** HMAC symmetric authentication algorithm. */
    HMAC          (4)
    ;

    /**
     * Public and non-final, so callers can overwrite a constant's code at run time.
     */
    public int value;

    private Algorithm(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
