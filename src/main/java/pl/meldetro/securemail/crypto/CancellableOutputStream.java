/*
 * Forwards writes to a wrapped stream, but asks the cancel checker before every write call and
 * throws InterruptedIOException instead of writing once cancellation is reported, so a long copy
 * stops at its next write.
 */
package pl.meldetro.securemail.crypto;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class CancellableOutputStream extends OutputStream {
    private OutputStream out;
    private CancelChecker cancelChecker;
    public CancellableOutputStream(OutputStream os, CancelChecker cancelChecker) {
        this.out = os;
        this.cancelChecker = cancelChecker;
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (cancelChecker.isCancelled()) throw new InterruptedIOException();
        out.write(oneByte);
    }

    @Override
    public void write(byte buffer[]) throws IOException {
        if (cancelChecker.isCancelled()) throw new InterruptedIOException();
        out.write(buffer);
    }

    /**
     * Bytes passed to earlier calls stay in the wrapped stream; only the current call and later
     * ones are refused.
     */
    @Override
    public void write(byte buffer[], int off, int len) throws IOException {
        if (cancelChecker.isCancelled()) throw new InterruptedIOException();
        out.write(buffer, off, len);
    }
}
