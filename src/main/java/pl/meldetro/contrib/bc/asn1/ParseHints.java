package pl.meldetro.contrib.bc.asn1;

/**
 * What is known about an octet string before its contents are read.
 */
public class ParseHints {
    /** Length of the contents in bytes. */
    public final int length;

    public ParseHints(int length) {
        this.length = length;
    }
}
