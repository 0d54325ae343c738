package com.melletix.k9.mail.filter;

/**
 * Figures of the base64 form written by {@link Base64OutputStream}: lines of
 * {@value #LINE_LENGTH} characters, each ended by CRLF.
 */
public class Base64 {
    public static final int LINE_LENGTH = 76;

    /**
     * Bytes the encoding of length bytes takes, line ends included.
     */
    public long getEncodedLength(long length) {
        long chars = (length + 2) / 3 * 4;
        long lines = (chars + LINE_LENGTH - 1) / LINE_LENGTH;
        return chars + 2 * lines;
    }
}
