/*
 * Reads a WBXML byte array into a tree of nodes, carrying the code page across SWITCH_PAGE bytes,
 * and writes a tree back through the app's Serializer. Unlike full WBXML, parse skips the string
 * table, reads no attributes and knows only END, inline strings and opaque data, treating any
 * other byte as the start of a child element.
 */
package pl.meldetro.stubs.eas;

import com.melletix.k9.mail.store.exchange.adapter.Serializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in part: the Exchange ActiveSync stub server's WBXML tree. A tag is (code page << 6) |
 * token; documents are read here and written through the app's Serializer.
 */
class Wbxml {
    final int tag;
    String text;
    byte[] opaque;
    final List<Wbxml> children = new ArrayList<Wbxml>();

    Wbxml(int tag) {
        this.tag = tag;
    }

    Wbxml(int tag, String text) {
        this.tag = tag;
        this.text = text;
    }

    Wbxml add(Wbxml child) {
        children.add(child);
        return child;
    }

    Wbxml add(int tag) {
        return add(new Wbxml(tag));
    }

    Wbxml add(int tag, String text) {
        add(new Wbxml(tag, text));
        return this;
    }

    Wbxml child(int tag) {
        for (Wbxml c : children) {
            if (c.tag == tag) {
                return c;
            }
        }
        return null;
    }

    String value(int tag) {
        Wbxml c = child(tag);
        return c == null ? null : c.value();
    }

    String value() {
        try {
            return opaque != null ? new String(opaque, "UTF-8") : text;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Wbxml copy() {
        Wbxml c = new Wbxml(tag, text);
        c.opaque = opaque;
        for (Wbxml child : children) {
            c.children.add(child.copy());
        }
        return c;
    }

    byte[] toBytes() throws IOException {
        Serializer s = new Serializer();
        write(s);
        s.done();
        return s.toByteArray();
    }

    private void write(Serializer s) throws IOException {
        if (opaque != null) {
            s.opaque(tag, opaque);
        } else if (text != null) {
            s.data(tag, text);
        } else if (children.isEmpty()) {
            s.tag(tag);
        } else {
            s.start(tag);
            for (Wbxml c : children) {
                c.write(s);
            }
            s.end();
        }
    }

    static Wbxml parse(byte[] data) throws IOException {
        int[] pos = {0};
        // version, public id, charset, string table length
        readByte(data, pos);
        readInt(data, pos);
        readInt(data, pos);
        int tableLength = readInt(data, pos);
        pos[0] += tableLength;
        int[] page = {0};
        return readElement(data, pos, page);
    }

    private static Wbxml readElement(byte[] data, int[] pos, int[] page) throws IOException {
        int b = readByte(data, pos);
        while (b == 0x00) {
            page[0] = readByte(data, pos);
            b = readByte(data, pos);
        }
        Wbxml node = new Wbxml((page[0] << 6) | (b & 0x3F));
        if ((b & 0x40) == 0) {
            return node;
        }
        while (true) {
            int next = data[pos[0]] & 0xFF;
            if (next == 0x01) {
                pos[0]++;
                return node;
            } else if (next == 0x03) {
                pos[0]++;
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                for (int c; (c = readByte(data, pos)) != 0; ) {
                    text.write(c);
                }
                node.text = text.toString("UTF-8");
            } else if (next == 0xC3) {
                pos[0]++;
                int length = readInt(data, pos);
                node.opaque = new byte[length];
                System.arraycopy(data, pos[0], node.opaque, 0, length);
                pos[0] += length;
            } else {
                node.children.add(readElement(data, pos, page));
            }
        }
    }

    private static int readByte(byte[] data, int[] pos) throws IOException {
        if (pos[0] >= data.length) {
            throw new IOException("WBXML ends early");
        }
        return data[pos[0]++] & 0xFF;
    }

    private static int readInt(byte[] data, int[] pos) throws IOException {
        int result = 0;
        int b;
        do {
            b = readByte(data, pos);
            result = (result << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return result;
    }
}
