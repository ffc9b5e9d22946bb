/*
 * Maps digest algorithms to integer codes via getValue(); None is 0, the others run 49 to 54 in
 * declaration order.
 */
package com.fennetix.crypto.params;

public enum DigestType {
    None              (0),
    /** MD5 */
    MD5               (49),
    /** SHA1 */
    SHA1              (50),
    SHA_2_224         (51),
    SHA_2_256         (52),
    SHA_2_384         (53),
    SHA_2_512         (54)
    ;
    public int value;

    private DigestType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
