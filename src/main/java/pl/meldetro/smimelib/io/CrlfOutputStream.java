/*
 * Thin OutputStream wrapper that forwards every write, flush and close to the wrapped stream and
 * adds writeLine for CR LF terminated text lines.
 */
package pl.meldetro.smimelib.io;

import java.io.IOException;
import java.io.OutputStream;

public class CrlfOutputStream extends OutputStream {
    public CrlfOutputStream(OutputStream output) {
        delegate = output;
    }

    public void writeLine(String line) throws IOException {
        // getBytes() uses the platform default charset, and the two bytes written next are CR and
        // LF, so "OK" produces four bytes.
        write(line.getBytes());
        write(crlf);
    }

    @Override
    public void write(int b) throws IOException {
        delegate.write(b);
    }

    @Override
    public void write(byte[] b) throws IOException {
        delegate.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        delegate.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        delegate.flush();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
    }

    //// PRIVATE ////

    private static final byte[] crlf = new byte[]{0x0d, 0x0a};
    private final OutputStream delegate;
}
