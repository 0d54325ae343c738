package com.melletix.k9.helper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one stream after the other. Unlike java.io.SequenceInputStream, {@link #available()}
 * counts what both streams have left, so it gives the whole length of unread streams.
 */
public class MESequenceInputStream extends InputStream {
    private InputStream first;

    private final InputStream second;

    public MESequenceInputStream(InputStream first, InputStream second) {
        this.first = first;
        this.second = second;
    }

    private InputStream current() throws IOException {
        if (first != null) {
            return first;
        }
        return second;
    }

    @Override
    public int read() throws IOException {
        int b = current().read();
        if (b == -1 && first != null) {
            nextStream();
            return read();
        }
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = current().read(buffer, offset, length);
        if (count == -1 && first != null) {
            nextStream();
            return read(buffer, offset, length);
        }
        return count;
    }

    private void nextStream() throws IOException {
        first.close();
        first = null;
    }

    @Override
    public int available() throws IOException {
        return (first != null ? first.available() : 0) + second.available();
    }

    @Override
    public void close() throws IOException {
        if (first != null) {
            first.close();
        }
        second.close();
    }
}
