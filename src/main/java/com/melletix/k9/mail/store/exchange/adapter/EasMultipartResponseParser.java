/*
 * Reads a length-prefixed multipart stream. The constructor consumes the whole header up front: a
 * little-endian part count, then two 4-byte little-endian ints per part, of which only the second
 * is kept as that part's length. This leaves the stream at the first body. readPart or copyPart
 * then pulls each body from the same stream into a temporary file body, so parts must be taken in
 * order. partIndex counts the parts taken so far and drives getCurrentPart and hasNextPart.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.MLog;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.BinaryTempFileBody;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Parses a multipart response: a little-endian part count, then an ignored value and a length
 * for each part, followed by the part bodies.
 */
public class EasMultipartResponseParser {

    InputStream stream;
    List<Integer> partLengths;
    int partIndex = 0;
    int partCount = 0;
    /**
     * Scratch space for one 4-byte header field, refilled by fillBuffer before each
     * readLittleEndianInt.
     */
    byte[] buffer = new byte[4];

    public EasMultipartResponseParser(InputStream stream) throws Exception {
        this.stream = stream;
        if (this.stream.markSupported()) {
            this.stream.mark(0);
        }
        readPartCount();
        // readPartCount reports a short or failing header as -1, so that case surfaces here as an
        // IOException.
        if (this.partCount < 0) {
            throw new IOException("Invalid part count: " + this.partCount);
        }
        this.partLengths = new ArrayList<>();
        for (int i = 0; i < this.partCount; i++) {
            int length = readPartLength();
            // A missing length also comes back as -1, and lengths of 2^31 or more decode as
            // negative, so both are rejected here.
            if (length < 0) {
                throw new IOException("Invalid or missing length for part " + i);
            }
            this.partLengths.add(length);
        }
    }

    private boolean fillBuffer() throws IOException {
        int offset = 0;
        // Loops because read may return fewer bytes than asked; false means the stream ended
        // before all four bytes arrived.
        while (offset < this.buffer.length) {
            int count = this.stream.read(this.buffer, offset, this.buffer.length - offset);
            if (count < 0) {
                return false;
            }
            offset += count;
        }
        return true;
    }

    private void readPartCount() {
        try {
            this.partCount = fillBuffer() ? this.readLittleEndianInt() : -1;
            MLog.info(MLog.getTag(EasMultipartResponseParser.class), "partCount: " + this.partCount);
        } catch (IOException ex) {
            ex.printStackTrace();
            this.partCount = -1;
        }
    }

    private int readLittleEndianInt() {
        // Byte 0 is least significant, so bytes 02 01 00 00 give 2 + 1*256 = 258.
        return buffer[0] & 0xFF | (this.buffer[1] & 0xFF) << 8 | ((this.buffer[2] & 0xFF) << 16) | ((this.buffer[3] & 0xFF) << 24);
    }

    private int readPartLength() {
        int length = -1;
        try {
            if (fillBuffer()) {
                // The first int of each pair is read only to skip it.
                this.readLittleEndianInt();
                if (fillBuffer()) {
                    length = readLittleEndianInt();
                }
            }
            MLog.debug(MLog.getTag(this), "length" + length);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return length;
    }

    public InputStream getCurrentPart() throws IOException, MessagingException {
        return this.readPart(this.partIndex);
    }

    public boolean hasNextPart() {
        // With three parts this stays true after zero or one part has been taken and turns false
        // after two.
        return this.partIndex < this.partCount - 1;
    }

    public InputStream readPart(final int index) throws IOException, MessagingException {
        // Counts the part as taken before reading; index only selects the length, and the bytes
        // always come from the current stream position.
        this.partIndex++;
        final int length = this.partLengths.get(index);
        BinaryTempFileBody body = new BinaryTempFileBody();
        OutputStream baos = body.getOutputStream();
        for (int j = 0; j < length; j++) {
            int value = this.stream.read();
            // A body shorter than its declared length closes the temp output and fails rather than
            // returning a truncated part.
            if (value < 0) {
                baos.close();
                throw new IOException("Unexpected end of multipart response");
            }
            baos.write((byte) value);
        }
        baos.close();
        return body.getInputStream();
    }


    public InputStream copyPart(final int index) throws IOException, MessagingException {
        this.partIndex++;
        final int length = this.partLengths.get(index);
        BinaryTempFileBody body = new BinaryTempFileBody();
        OutputStream baos = body.getOutputStream();
        // copyLarge stops at length bytes or at end of stream, so here a short body is returned as
        // it is, without an error.
        IOUtils.copyLarge(this.stream, baos, 0L, length);
        baos.close();
        return body.getInputStream();
    }
}
