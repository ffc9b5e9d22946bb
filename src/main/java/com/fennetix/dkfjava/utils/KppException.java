/*
 * Checked exception that carries an int error code; the no-argument constructor leaves the code at
 * 0.
 */
package com.fennetix.dkfjava.utils;

public class KppException extends Exception {
    public int error_code;

    public KppException() {
        super();
    }

    public KppException(String message, int error_code) {
        super(message);
        this.error_code = error_code;
    }

    public int getCode() {
        return error_code;
    }

    @Override
    public String toString() {
        String s = super.toString();
        // Eight zero-padded lowercase hex digits: 255 gives 000000ff and -1 gives ffffffff.
        return s + " Error code: " + String.format("%08x", error_code);
    }
}
