package com.melletix.k9.mail.internet;

import org.apache.james.mime4j.codec.EncoderUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The header fields of a MIME entity, in order. A field read from a message keeps its raw text, so
 * it is written back exactly as read; a field set in the program is written as "Name: value", with
 * text outside US-ASCII as RFC 2047 encoded words in the header's charset.
 */
public class MimeHeader {
    private List<Field> mFields = new ArrayList<Field>();

    private String mCharset = null;

    public void clear() {
        mFields.clear();
    }

    /**
     * The value of the first field of that name (names match ignoring case), or null.
     */
    public String getFirstHeader(String name) {
        String[] header = getHeader(name);
        return header == null ? null : header[0];
    }

    public void addHeader(String name, String value) {
        mFields.add(new Field(name, value, null));
    }

    /**
     * Adds a field read from a message; raw is its whole text, folding kept, without the line end.
     */
    public void addRawHeader(String name, String value, byte[] raw) {
        mFields.add(new Field(name, value, raw));
    }

    /**
     * Replaces all fields of that name with one; a null value only removes them.
     */
    public void setHeader(String name, String value) {
        if (name == null) {
            return;
        }
        if (value == null) {
            removeHeader(name);
            return;
        }
        int index = -1;
        for (int i = 0; i < mFields.size(); i++) {
            if (mFields.get(i).name.equalsIgnoreCase(name)) {
                if (index == -1) {
                    index = i;
                } else {
                    mFields.remove(i--);
                }
            }
        }
        if (index == -1) {
            addHeader(name, value);
        } else {
            mFields.set(index, new Field(name, value, null));
        }
    }

    public Set<String> getHeaderNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (Field field : mFields) {
            names.add(field.name);
        }
        return names;
    }

    /**
     * All values of the named fields, or null when there is none.
     */
    public String[] getHeader(String name) {
        List<String> values = new ArrayList<String>();
        for (Field field : mFields) {
            if (field.name.equalsIgnoreCase(name)) {
                values.add(field.value);
            }
        }
        return values.isEmpty() ? null : values.toArray(new String[0]);
    }

    public void removeHeader(String name) {
        for (int i = mFields.size() - 1; i >= 0; i--) {
            if (mFields.get(i).name.equalsIgnoreCase(name)) {
                mFields.remove(i);
            }
        }
    }

    /**
     * The charset for encoded words in fields set from here on; UTF-8 when none is set.
     */
    public void setEncoding(String charset) {
        mCharset = charset;
    }

    public void writeTo(OutputStream out) throws IOException {
        for (Field field : mFields) {
            if (field.raw != null) {
                out.write(field.raw);
            } else {
                String line = field.name + ": " + encode(field.name, field.value);
                out.write(line.getBytes(StandardCharsets.UTF_8));
            }
            out.write('\r');
            out.write('\n');
        }
        out.flush();
    }

    public long computeSize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return out.size();
    }

    /**
     * US-ASCII text is written as it is, line breaks as CRLF; other text as encoded words.
     */
    private String encode(String name, String value) {
        boolean ascii = true;
        for (int i = 0; i < value.length() && ascii; i++) {
            char c = value.charAt(i);
            ascii = (c >= 0x20 && c < 0x7f) || c == '\t' || c == '\r' || c == '\n';
        }
        if (ascii) {
            return value.replaceAll("\r?\n", "\r\n");
        }
        Charset charset = StandardCharsets.UTF_8;
        if (mCharset != null) {
            try {
                charset = Charset.forName(mCharset);
            } catch (IllegalArgumentException e) {
                // unknown charset name: keep UTF-8
            }
        }
        return EncoderUtil.encodeEncodedWord(MimeUtility.unfold(value), EncoderUtil.Usage.TEXT_TOKEN,
                name.length() + 2, charset, null);
    }

    @Override
    public String toString() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            // cannot happen with a memory stream
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static class Field {
        final String name;

        final String value;

        final byte[] raw;

        Field(String name, String value, byte[] raw) {
            this.name = name;
            this.value = value;
            this.raw = raw;
        }
    }
}
