package pl.meldetro.smimelib.crypto.cert;

/**
 * Status bits of a chain check and what they mean.
 */
public class Rules {
    /** A certificate of the chain is expired or not yet valid. */
    public static final long NOT_VALID_NOW = 1L;
    /** The chain does not end in a trusted root, or a signature in it does not verify. */
    public static final long NOT_TRUSTED = 2L;
    /** The chain is empty. */
    public static final long NO_CHAIN = 4L;
    /** The issuer of a certificate of the chain revoked it. */
    public static final long REVOKED = 8L;

    /**
     * 0 valid, 1 valid with a warning (validity dates), 2 invalid.
     */
    public static int statusOf(long status) {
        if (status == 0L) {
            return 0;
        }
        if ((status & (NOT_TRUSTED | NO_CHAIN | REVOKED)) != 0L) {
            return 2;
        }
        return 1;
    }

    /**
     * The names of the bits set, comma separated.
     */
    public static String describe(long status) {
        StringBuilder text = new StringBuilder();
        if ((status & NOT_VALID_NOW) != 0L) text.append("NOT_VALID_NOW");
        if ((status & NOT_TRUSTED) != 0L) text.append(text.length() > 0 ? ", " : "").append("NOT_TRUSTED");
        if ((status & NO_CHAIN) != 0L) text.append(text.length() > 0 ? ", " : "").append("NO_CHAIN");
        if ((status & REVOKED) != 0L) text.append(text.length() > 0 ? ", " : "").append("REVOKED");
        return text.toString();
    }
}
