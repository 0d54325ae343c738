package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.filter.Base64OutputStream;

import org.apache.james.mime4j.codec.QuotedPrintableOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import pl.meldetro.contrib.k9.mail.BodySource;

/**
 * A text body held as a String. It reads as the text in its charset (UTF-8 unless set) and is
 * written in its transfer encoding (quoted-printable unless set).
 */
public class TextBody implements Body {
    private String mBody;

    private String mEncoding = "utf-8";

    private String mTransferEncoding = "quoted-printable";

    /**
     * Where the text the user wrote starts and how long it is, for a body put together from the
     * user's text and quoted text.
     */
    private Integer mComposedMessageLength;

    private Integer mComposedMessageOffset;

    public TextBody(String body) {
        this.mBody = body;
    }

    /**
     * The text of the source's bytes in the given charset (UTF-8 when none is given).
     */
    public TextBody(BodySource source, String charset) {
        if (charset != null) {
            mEncoding = charset;
        }
        byte[] bytes = source.readBytes();
        try {
            mBody = new String(bytes, mEncoding);
        } catch (UnsupportedEncodingException e) {
            mBody = new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            mEncoding = "utf-8";
        }
    }

    public String getText() {
        return mBody;
    }

    private byte[] getBytes() throws IOException {
        return mBody == null ? new byte[0] : mBody.getBytes(mEncoding);
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        byte[] bytes = getBytes();
        if ("base64".equalsIgnoreCase(mTransferEncoding)) {
            Base64OutputStream base64Out = new Base64OutputStream(new NonClosingOutputStream(out));
            base64Out.write(bytes);
            base64Out.close();
        } else if ("quoted-printable".equalsIgnoreCase(mTransferEncoding)) {
            QuotedPrintableOutputStream qpOut = new QuotedPrintableOutputStream(new NonClosingOutputStream(out), false);
            qpOut.write(bytes);
            qpOut.close();
        } else {
            out.write(bytes);
        }
    }

    /**
     * The text in its charset.
     */
    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return new ByteArrayInputStream(getBytes());
        } catch (IOException e) {
            throw new MessagingException("Unable to convert text body", e);
        }
    }

    @Override
    public long getSize() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return out.size();
    }

    public String getEncoding() {
        return mEncoding;
    }

    /**
     * Sets the charset.
     */
    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public String getTransferEncoding() {
        return mTransferEncoding;
    }

    public void setTransferEncoding(String transferEncoding) {
        mTransferEncoding = transferEncoding;
    }

    public Integer getComposedMessageLength() {
        return mComposedMessageLength;
    }

    public void setComposedMessageLength(Integer composedMessageLength) {
        mComposedMessageLength = composedMessageLength;
    }

    public Integer getComposedMessageOffset() {
        return mComposedMessageOffset;
    }

    public void setComposedMessageOffset(Integer composedMessageOffset) {
        mComposedMessageOffset = composedMessageOffset;
    }

    /**
     * Lets an encoder be closed, to write its last bytes, without closing the stream beneath.
     */
    static class NonClosingOutputStream extends java.io.FilterOutputStream {
        NonClosingOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
        }

        @Override
        public void close() throws IOException {
            flush();
        }
    }
}
