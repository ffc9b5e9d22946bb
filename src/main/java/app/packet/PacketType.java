package app.packet;

public enum PacketType {
    /**
     * The ordinal is the type byte on the wire, so reordering these constants changes the
     * encoding.
     */
    RESPONSE, NORMAL, FAST, CONTROL;

    // rolling session id shared by all outgoing bundles, wraps from 255 back to 1
    public static int sequenceCounter = 0;


    @Override
    public String toString() {
        switch (this) {
            case RESPONSE:
                return "RESPONSE";
            case NORMAL:
                return "NORMAL";
            case FAST:
                return "FAST";
            case CONTROL:
                return "CONTROL";
            default:
                return "UNKNOWN";
        }
    }
}
