package app.kpp.errors;

/**
 * The raw code a native crypto call failed with.
 */
public class ErrorCode {
    public final int code;

    public ErrorCode(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        // Prints only the number, so logs show the bare code.
        return String.valueOf(code);
    }
}
