/*
 * Turns five parameter enums into public int fields by calling getValue() on each one in the
 * constructor, so ECB mode stores 17 in mode; a null argument throws NullPointerException.
 */
package com.fennetix.crypto.params;

public class OperationSetting {
    public  int purpose;
    public int algorithm;
    public int mode;
    public int pad_type;
    public int digest_type;

    public OperationSetting(OperationPurpose purpose, Algorithm algorithm, BlockMode mode, Padding padding, DigestType digestType) {
        this.purpose     = purpose.getValue();
        this.algorithm   = algorithm.getValue();
        this.mode        = mode.getValue();
        this.pad_type    = padding.getValue();
        this.digest_type = digestType.getValue();
    }
}
