package app.keymaster.legacy;

/**
 * Outcome of a key operation of a KeyProvider. Codes: 0 ok, 1 no key name, 2 not supported,
 * 3 no app key, 5 generation failed, 6 removal failed; app key calls pass the crypto code on.
 */
public class KeyResult {
    public int errCode;
    public String errMsg;

    public KeyResult(int errCode) {
        // Without a message, toString prints errMsg=null.
        this(errCode, null);
    }

    public KeyResult(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public boolean isSuccess() {
        // Only code 0 is success. Any other value counts as failure, including crypto codes passed
        // on from app key calls.
        return errCode == 0;
    }

    @Override
    public String toString() {
        return "KeyResult{errCode=" + errCode + ", errMsg=" + errMsg + "}";
    }
}
