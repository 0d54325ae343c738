package pl.meldetro.smimelib.license;

/**
 * Version of the licence request and response format.
 */
public final class ProtocolId {
    public static final Short id = Short.valueOf((short) 1);

    private ProtocolId() {
    }
}
