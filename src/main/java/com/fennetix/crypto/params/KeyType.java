/*
 * Maps RSA and EC private and public key kinds to integer codes 1 to 4.
 */
package com.fennetix.crypto.params;

public enum KeyType {

    RSA_PRIVATE  (1),
    RSA_PUBLIC   (2),
    ECC_PRIVATE  (3),
    ECC_PUBLIC   (4)
    ;

    public int value;

    private KeyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
