/*
 * Signals packet decoding and reassembly failures through an integer code taken from the constants
 * below, optionally paired with the number of the packet involved, and toString turns that code
 * into a short label.
 */
package app.codec;

import androidx.annotation.NonNull;

public class PacketException extends Exception {
    public static final int TIME_OUT = 101,
            OUT_OF_RETRY_TIMES = 102,
            CAN_NOT_RETRY = 103,
            INVALID_DATA = 104,
            MISSING_PACKAGE = 105,
            FORGED_DATA = 106,
            DATA_LENGTH_ERROR = 107;

    /**
     * Expected to be one of the constants above; any other value is printed as unknownError.
     */
    public int code;
    /**
     * Stays zero unless the two-argument constructor is used.
     */
    public int packetNumber;

    public PacketException(int code) {
        this.code = code;
        this.packetNumber = 0;
    }

    public PacketException(int code, int packetNumber) {
        this.code = code;
        this.packetNumber = packetNumber;
    }

    @NonNull
    @Override
    public String toString() {
        String msg;
        switch (this.code) {
            case TIME_OUT:
                msg = "timeOut";
                break;
            case OUT_OF_RETRY_TIMES:
                msg = "outOfRetryTimes";
                break;
            case CAN_NOT_RETRY:
                msg = "canNotRetry";
                break;
            case INVALID_DATA:
                msg = "invalidData";
                break;
            case MISSING_PACKAGE:
                // Only these two labels include packetNumber.
                msg = "missingPackage(packageId: " + this.packetNumber + ")";
                break;
            case FORGED_DATA:
                msg = "forgedData(packageId: " + this.packetNumber + ")";
                break;
            case DATA_LENGTH_ERROR:
                msg = "dataLengthError";
                break;
            default:
                msg = "unknownError";
                break;
        }
        return msg;
    }
}
