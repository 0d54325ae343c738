/*
 * Drives a mime4j MimeStreamParser over the input and turns its callbacks into this package's
 * objects through Builder, which tracks the entity or multipart being read on a stack. Header
 * fields go to the MimeHeader of whatever entity is on top, a multipart start creates a
 * MimeMultipart from that entity's Content-Type, and leaf bodies are copied, still encoded, into
 * temporary-file bodies. The root is handled apart: its fields and body go to the header and
 * callback the caller passed, while body parts are filled directly. The bytes consumed are counted
 * along the way and returned to the caller as the size.
 */
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;

import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.parser.ContentHandler;
import org.apache.james.mime4j.parser.MimeStreamParser;
import org.apache.james.mime4j.stream.BodyDescriptor;
import org.apache.james.mime4j.stream.Field;
import org.apache.james.mime4j.stream.MimeConfig;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

/**
 * Reads a MIME entity (a message or a body part) from its text with mime4j. Header fields keep
 * their raw text; multipart bodies become {@link MimeMultipart}s with their preamble and epilogue;
 * leaf bodies go, still in their transfer encoding, into {@link BinaryTempFileBody}s.
 */
class MimeParser {
    interface BodySetter {
        void setBody(Body body);
    }

    /**
     * Parses into root, whose header fields go to rootHeader and whose body to rootBody. Returns
     * the number of bytes read.
     */
    static long parse(InputStream in, Part root, MimeHeader rootHeader, BodySetter rootBody)
            throws IOException, MessagingException {
        // Wrapping the input counts every byte mime4j reads; parse returns that count as the
        // entity size.
        CountingInputStream counting = new CountingInputStream(in);
        MimeStreamParser parser = new MimeStreamParser(MimeConfig.PERMISSIVE);
        // With content decoding off, bodies stay in their transfer encoding; no-recurse mode
        // reports embedded message/rfc822 parts as plain bodies rather than parsing them.
        parser.setContentDecoding(false);
        parser.setNoRecurse();
        parser.setContentHandler(new Builder(root, rootHeader, rootBody));
        try {
            parser.parse(counting);
        } catch (MimeException me) {
            throw new MessagingException(me.getMessage(), me);
        }
        return counting.count;
    }

    private static class Builder implements ContentHandler {
        private final Part root;
        private final MimeHeader rootHeader;
        private final BodySetter rootBody;

        /**
         * The entity or multipart being read, innermost first.
         */
        private final LinkedList<Object> stack = new LinkedList<Object>();

        Builder(Part root, MimeHeader rootHeader, BodySetter rootBody) {
            this.root = root;
            this.rootHeader = rootHeader;
            this.rootBody = rootBody;
        }

        @Override
        public void startMessage() {
            // The root is the first thing pushed, so field and body events that come before any
            // body part refer to it.
            stack.addFirst(root);
        }

        @Override
        public void endMessage() {
            stack.removeFirst();
        }

        @Override
        public void startBodyPart() throws MimeException {
            // A body part event comes only inside a multipart, so the top of the stack is the
            // MimeMultipart pushed by startMultipart; the new part is added to it and then becomes
            // the top, so its fields land in its own header.
            MimeMultipart multipart = (MimeMultipart) stack.getFirst();
            try {
                MimeBodyPart bodyPart = new MimeBodyPart();
                multipart.addBodyPart(bodyPart);
                stack.addFirst(bodyPart);
            } catch (MessagingException e) {
                throw new MimeException(e);
            }
        }

        @Override
        public void endBodyPart() {
            stack.removeFirst();
        }

        @Override
        public void startHeader() {
        }

        @Override
        public void field(Field field) {
            // When mime4j keeps no raw bytes, the field is rebuilt as Name: body, so every field
            // has raw text to write back.
            byte[] raw = field.getRaw() != null ? field.getRaw().toByteArray()
                    : (field.getName() + ": " + field.getBody()).getBytes(StandardCharsets.UTF_8);
            int start = 0;
            // The value starts after the first colon and any spaces or tabs; for Subject:  Hello
            // the value is Hello, while raw keeps both spaces.
            while (start < raw.length && raw[start] != ':') {
                start++;
            }
            start++;
            while (start < raw.length && (raw[start] == ' ' || raw[start] == '\t')) {
                start++;
            }
            String value = decodeBytes(raw, start, raw.length - start);
            Object part = stack.getFirst();
            // The root's fields go to the header the caller supplied; any other entity's go into
            // the body part's own header.
            MimeHeader header = part == root ? rootHeader : ((MimeBodyPart) part).mHeader;
            header.addRawHeader(field.getName(), value, raw);
        }

        @Override
        public void endHeader() {
        }

        @Override
        public void startMultipart(BodyDescriptor bd) throws MimeException {
            Part part = (Part) stack.getFirst();
            try {
                // All header fields of this entity have arrived by now, so getContentType sees the
                // Content-Type read from the message and its boundary; a missing boundary becomes
                // a MimeException.
                MimeMultipart multipart = new MimeMultipart(part.getContentType());
                multipart.setParent(part);
                // The multipart is set as the entity's body before it is pushed, so the preamble,
                // parts and epilogue that follow attach to it.
                setBody(part, multipart);
                stack.addFirst(multipart);
            } catch (MessagingException e) {
                throw new MimeException(e);
            }
        }

        @Override
        public void endMultipart() {
            stack.removeFirst();
        }

        @Override
        public void preamble(InputStream is) throws IOException {
            ((MimeMultipart) stack.getFirst()).setPreamble(readAll(is));
        }

        @Override
        public void epilogue(InputStream is) throws IOException {
            ((MimeMultipart) stack.getFirst()).setEpilogue(readAll(is));
        }

        @Override
        public void body(BodyDescriptor bd, InputStream in) throws IOException {
            // The body stream is copied into a temporary-file body, still transfer-encoded, with
            // the encoding named in the descriptor recorded on it.
            setBody((Part) stack.getFirst(), MimeUtility.decodeBody(in, bd.getTransferEncoding()));
        }

        @Override
        public void raw(InputStream is) throws MimeException {
            // parse does not turn on raw mode, so this handler only rejects such a call.
            throw new MimeException("Raw mode not supported");
        }

        private void setBody(Part part, Body body) {
            // The Builder holds the root only as a Part, so its body goes through the callback; a
            // MimeBodyPart's body field is set directly.
            if (part == root) {
                rootBody.setBody(body);
            } else {
                ((MimeBodyPart) part).mBody = body;
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Header text is US-ASCII, or UTF-8 where a sender put 8-bit text in it; other bytes are read
     * as ISO-8859-1.
     */
    private static String decodeBytes(byte[] bytes, int offset, int length) {
        try {
            // A fresh decoder reports malformed input rather than replacing it, so any bytes that
            // are not valid UTF-8 throw, and the whole value is read again as ISO-8859-1, one
            // character per byte.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, offset, length)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, offset, length, StandardCharsets.ISO_8859_1);
        }
    }

    private static class CountingInputStream extends FilterInputStream {
        long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            // A -1 marks the end of the stream and is not counted.
            if (b != -1) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            // Only bytes actually returned are added; a -1 at the end and a read of 0 leave the
            // count unchanged.
            if (n > 0) {
                count += n;
            }
            return n;
        }
    }
}
