/*
 * Base64-encodes bytes as they arrive, three at a time into four characters, breaking lines every
 * 76 characters. write collects bytes into the group buffer. writeGroup encodes a full group, or a
 * partial one at close, and tracks the line length. close must be called to flush the tail.
 */
package com.melletix.k9.mail.filter;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes what it is given base64-encoded (RFC 2045), in lines of {@value Base64#LINE_LENGTH}
 * characters ended by CRLF. {@link #close()} writes the last group and closes the stream beneath.
 */
public class Base64OutputStream extends FilterOutputStream {
    private static final byte[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    private final byte[] group = new byte[3];
    private int groupLength = 0;
    private int lineLength = 0;
    private boolean closed = false;

    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // Only the low 8 bits of b are kept.
        group[groupLength++] = (byte) b;
        if (groupLength == 3) {
            writeGroup();
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = off; i < off + len; i++) {
            write(b[i]);
        }
    }

    private void writeGroup() throws IOException {
        // The mask stops a negative byte from sign-extending over the higher bits. For the single
        // byte 0x4D, bits is 0x4D0000, which gives sextets 19 and 16 and the output "TQ==".
        int bits = (group[0] & 0xff) << 16;
        if (groupLength > 1) {
            bits |= (group[1] & 0xff) << 8;
        }
        if (groupLength > 2) {
            bits |= group[2] & 0xff;
        }
        out.write(ALPHABET[(bits >> 18) & 0x3f]);
        out.write(ALPHABET[(bits >> 12) & 0x3f]);
        out.write(groupLength > 1 ? ALPHABET[(bits >> 6) & 0x3f] : '=');
        out.write(groupLength > 2 ? ALPHABET[bits & 0x3f] : '=');
        groupLength = 0;
        lineLength += 4;
        // Nineteen groups make 76 characters, so this check ends each full line.
        if (lineLength >= Base64.LINE_LENGTH) {
            out.write('\r');
            out.write('\n');
            lineLength = 0;
        }
    }

    @Override
    public void close() throws IOException {
        // Repeat closes do nothing more.
        if (closed) {
            return;
        }
        closed = true;
        if (groupLength > 0) {
            writeGroup();
        }
        // An unfinished last line still gets its CRLF.
        if (lineLength > 0) {
            out.write('\r');
            out.write('\n');
        }
        super.close();
    }
}
