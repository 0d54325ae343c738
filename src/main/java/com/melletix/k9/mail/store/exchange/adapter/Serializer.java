package com.melletix.k9.mail.store.exchange.adapter;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;

/**
 * Writes EAS WBXML. A tag is (code page << 6) | token, as Parser reads it. A started tag is held
 * back until its content comes, so a tag ended at once is written as an empty element.
 */
public class Serializer {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ArrayDeque<Integer> open = new ArrayDeque<Integer>();
    private final StringBuilder logText;
    private int pendingTag = -1;
    private int page = 0;

    public Serializer() {
        this(true, false);
    }

    /**
     * @param startDocument write the WBXML header (version 1.3, unknown public id, UTF-8, no
     *                      string table)
     * @param log           log the document written when done is called
     */
    public Serializer(boolean startDocument, boolean log) {
        logText = log ? new StringBuilder() : null;
        if (startDocument) {
            out.write(0x03);
            out.write(0x01);
            out.write(0x6A);
            out.write(0x00);
        }
    }

    public Serializer start(int tag) throws IOException {
        flushPending(true);
        pendingTag = tag;
        open.addLast(tag);
        if (logText != null) {
            logText.append('<').append(tag).append('>');
        }
        return this;
    }

    public Serializer end() throws IOException {
        if (pendingTag >= 0) {
            flushPending(false);
        } else {
            out.write(0x01);
        }
        if (!open.isEmpty()) {
            int tag = open.removeLast();
            if (logText != null) {
                logText.append("</").append(tag).append('>');
            }
        }
        return this;
    }

    /** Writes an empty element. */
    public Serializer tag(int tag) throws IOException {
        return start(tag).end();
    }

    public Serializer data(int tag, String value) throws IOException {
        return start(tag).text(value).end();
    }

    public Serializer text(String text) throws IOException {
        flushPending(true);
        out.write(0x03);
        out.write((text == null ? "" : text).getBytes("UTF-8"));
        out.write(0x00);
        if (logText != null) {
            logText.append(text);
        }
        return this;
    }

    /** Writes data as an opaque block inside the given tag. */
    public Serializer opaque(int tag, byte[] data) throws IOException {
        start(tag);
        flushPending(true);
        out.write(0xC3);
        writeInt(data.length);
        out.write(data);
        return end();
    }

    public void done() throws IOException {
        flushPending(true);
        if (logText != null) {
            Log.d("mySecureMail", "WBXML: " + logText);
        }
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    private void flushPending(boolean withContent) {
        if (pendingTag < 0) {
            return;
        }
        int tagPage = pendingTag >> 6;
        if (tagPage != page) {
            out.write(0x00);
            out.write(tagPage);
            page = tagPage;
        }
        out.write((pendingTag & 0x3F) | (withContent ? 0x40 : 0));
        pendingTag = -1;
    }

    private void writeInt(int value) {
        byte[] buf = new byte[5];
        int i = buf.length;
        do {
            buf[--i] = (byte) ((value & 0x7F) | (i == buf.length - 1 ? 0 : 0x80));
            value >>>= 7;
        } while (value != 0);
        out.write(buf, i, buf.length - i);
    }
}
