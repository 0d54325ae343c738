/*
 * Represents one RFC 5322 message as a MimeHeader plus a Body, filled either by parse, which hands
 * the text to MimeParser and gets the body back through a callback, or by the setters, which edit
 * header fields through mHeader. Getters read the first field of a name and unfold it; only the
 * subject is also decoded from encoded words. Setting the body, charset or transfer encoding also
 * rewrites the matching Content-* fields, so the header keeps describing the body. writeTo emits
 * the header, a blank line and the body, and getInputStream and calculateSize follow that same
 * layout.
 */
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.transport.AddressParser;

import org.apache.james.mime4j.dom.field.DateTimeField;
import org.apache.james.mime4j.field.DefaultFieldParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * An RFC 5322 message with a MIME body. Read from its text, it keeps the header fields and body
 * as they came, so it is written back to the same text.
 */
public class MimeMessage extends Message implements IMimeMessage {
    /**
     * Owns the fields in order; MimeParser fills it directly while parsing, and every header
     * accessor here delegates to it.
     */
    protected MimeHeader mHeader = new MimeHeader();

    protected Body mBody;

    /**
     * Byte count that MimeParser reports for the text read, or what setSize stores; unlike
     * calculateSize, it is not recomputed when headers or body change.
     */
    protected long mSize;

    /**
     * Supplied from outside through setAttachmentInSignedPartCount; any value above zero makes
     * hasAttachments true without walking the part tree.
     */
    private int mAttachmentInSignedPartCount;

    public MimeMessage() {
    }

    /**
     * Reads the message from its RFC 822 text.
     */
    public MimeMessage(InputStream in) throws IOException, MessagingException {
        parse(in);
    }

    protected void parse(InputStream in) throws IOException, MessagingException {
        // Header and body are reset before parsing, so a second parse does not append to the old
        // fields or keep the old body when the new text has none.
        mHeader.clear();
        mBody = null;
        // The parser writes body parts' fields and bodies directly but reaches the message's own
        // body only through this callback; the return value is the number of bytes consumed.
        mSize = MimeParser.parse(in, this, mHeader, new MimeParser.BodySetter() {
            @Override
            public void setBody(Body body) {
                mBody = body;
            }
        });
    }

    protected String getFirstHeader(String name) {
        return mHeader.getFirstHeader(name);
    }

    @Override
    public void addHeader(String name, String value) throws MessagingException {
        mHeader.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) throws MessagingException {
        mHeader.setHeader(name, value);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        return mHeader.getHeader(name);
    }

    @Override
    public void removeHeader(String name) throws MessagingException {
        mHeader.removeHeader(name);
    }

    public Set<String> getHeaderNames() {
        return mHeader.getHeaderNames();
    }

    @Override
    public String getSubject() {
        return MimeUtility.unfoldAndDecode(getFirstHeader("Subject"));
    }

    @Override
    public void setSubject(String subject) {
        mHeader.setHeader("Subject", subject);
    }

    @Override
    public Date getSentDate() {
        String date = getFirstHeader("Date");
        if (date == null) {
            return null;
        }
        try {
            // The value is unfolded and given back its field name because the mime4j parser works
            // on a whole field; if the text is malformed or the result is not a date field, the
            // parse or the cast throws and the catch turns it into null.
            return ((DateTimeField) DefaultFieldParser.parse("Date: " + MimeUtility.unfold(date))).getDate();
        } catch (Exception e) {
            // a malformed date counts as none
            return null;
        }
    }

    @Override
    public void setSentDate(Date sentDate) throws MessagingException {
        // Locale.US keeps day and month names in English whatever the device locale, and Z writes
        // the zone as a numeric offset such as +0100. A formatter is built per call;
        // SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        setHeader("Date", format.format(sentDate));
    }

    private static String recipientHeader(RecipientType type) throws MessagingException {
        switch (type) {
            case TO:
                return "To";
            case CC:
                return "Cc";
            case BCC:
                return "Bcc";
            default:
                // Reached for any recipient type without a header name of its own here.
                throw new MessagingException("Unrecognized recipient type.");
        }
    }

    @Override
    public Address[] getRecipients(RecipientType type) throws MessagingException {
        // Only the first field of that type is read; it is unfolded and then handed to
        // AddressParser.
        return AddressParser.parse(MimeUtility.unfold(getFirstHeader(recipientHeader(type))));
    }

    /**
     * Sets the recipients of that type; none removes the header.
     */
    @Override
    public void setRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        setHeader(recipientHeader(type), Address.toEncodedString(addresses));
    }

    public void setRecipient(RecipientType type, Address address) throws MessagingException {
        setRecipients(type, new Address[] {address});
    }

    /**
     * The From addresses, or the Sender when there is no From.
     */
    @Override
    public Address[] getFrom() {
        String list = MimeUtility.unfold(getFirstHeader("From"));
        // A From field that is present but blank also falls back to Sender.
        if (list == null || list.trim().length() == 0) {
            list = MimeUtility.unfold(getFirstHeader("Sender"));
        }
        return AddressParser.parse(list);
    }

    @Override
    public void setFrom(Address from) throws MessagingException {
        setHeader("From", from == null ? null : from.toEncodedString());
    }

    @Override
    public Address[] getReplyTo() {
        return AddressParser.parse(MimeUtility.unfold(getFirstHeader("Reply-To")));
    }

    @Override
    public void setReplyTo(Address[] replyTo) throws MessagingException {
        setHeader("Reply-To", Address.toEncodedString(replyTo));
    }

    /**
     * The Message-ID the message carries, or null.
     */
    @Override
    public String getText() throws MessagingException {
        return MimeUtility.unfold(getFirstHeader("Message-ID"));
    }

    /**
     * The Message-ID; a message without one is given a new one.
     */
    @Override
    public String getMessageId() {
        // Reading the ID has a side effect: when the header lacks one, a fresh ID is stored, so
        // later calls and writeTo return the same value.
        String messageId = MimeUtility.unfold(getFirstHeader("Message-ID"));
        if (messageId == null) {
            messageId = generateMessageId();
            mHeader.setHeader("Message-ID", messageId);
        }
        return messageId;
    }

    private String generateMessageId() {
        String domain = "localhost";
        Address[] from = getFrom();
        if (from.length > 0 && from[0].getAddress().indexOf('@') != -1) {
            domain = from[0].getAddress().substring(from[0].getAddress().indexOf('@') + 1);
        }
        return "<" + UUID.randomUUID().toString() + "@" + domain + ">";
    }

    @Override
    public void setMessageId(String messageId) throws MessagingException {
        setHeader("Message-ID", messageId);
    }

    @Override
    public void setInReplyTo(String inReplyTo) throws MessagingException {
        setHeader("In-Reply-To", inReplyTo);
    }

    @Override
    public String[] getReferences() throws MessagingException {
        return getHeader("References");
    }

    @Override
    public Body getBody() {
        return mBody;
    }

    /**
     * Sets the body; a multipart body gives the message its Content-Type, a text body its charset
     * and transfer encoding.
     */
    @Override
    public void setBody(Body body) throws MessagingException {
        this.mBody = body;
        // MIME-Version is set again on every call, so a message built in code is marked as MIME
        // even if it had no such field.
        setHeader("MIME-Version", "1.0");
        if (body instanceof Multipart) {
            Multipart multipart = ((Multipart) body);
            // The multipart is linked back to this message, and its Content-Type carries the
            // boundary it will write, so the header and body agree.
            multipart.setParent(this);
            setHeader("Content-Type", multipart.getContentType());
        } else if (body instanceof TextBody) {
            // getMimeType is read before Content-Type is replaced, so the old type survives
            // (text/plain when there was none) while its other parameters are dropped: text/html;
            // format=flowed becomes text/html; charset= followed by the body's encoding.
            setHeader("Content-Type", getMimeType() + "; charset=" + ((TextBody) body).getEncoding());
            setHeader("Content-Transfer-Encoding", ((TextBody) body).getTransferEncoding());
        }
    }

    @Override
    public String getContentType() throws MessagingException {
        String contentType = getFirstHeader("Content-Type");
        // A message without Content-Type counts as text/plain, the RFC 2045 default.
        return contentType == null ? "text/plain" : MimeUtility.unfold(contentType);
    }

    @Override
    public String getDisposition() throws MessagingException {
        return MimeUtility.unfold(getFirstHeader("Content-Disposition"));
    }

    @Override
    public String getContentId() throws MessagingException {
        return MimeUtility.unfold(getFirstHeader("Content-ID"));
    }

    @Override
    public String getTransferEncoding() throws MessagingException {
        return MimeUtility.unfold(getFirstHeader("Content-Transfer-Encoding"));
    }

    @Override
    public String getEncoding() throws MessagingException {
        // With a null name getHeaderParameter returns the value before any ';', which is
        // lowercased, so Base64 reads as base64; the result is null when the field is absent.
        String encoding = MimeUtility.getHeaderParameter(getTransferEncoding(), null);
        return encoding == null ? null : encoding.toLowerCase(Locale.US);
    }

    @Override
    public String getMimeType() throws MessagingException {
        // getContentType never returns null here, so there is always a type to take; Text/HTML;
        // charset=utf-8 gives text/html.
        return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase(Locale.US);
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        return getMimeType().equalsIgnoreCase(mimeType);
    }

    /**
     * Sets the transfer encoding of the text of the message.
     */
    public void setTransferEncoding(String transferEncoding) throws MessagingException {
        // For a multipart the setting is passed down to its parts; only a text body also changes
        // this message's own Content-Transfer-Encoding field, and other bodies are left alone.
        if (mBody instanceof Multipart) {
            ((Multipart) mBody).setTransferEncoding(transferEncoding);
        } else if (mBody instanceof TextBody) {
            setHeader("Content-Transfer-Encoding", transferEncoding);
            ((TextBody) mBody).setTransferEncoding(transferEncoding);
        }
    }

    /**
     * Sets the charset of the header and of the text of the message.
     */
    public void setEncoding(String charset) throws MessagingException {
        // The header charset is applied first; it is the charset used when fields set in code that
        // contain non-ASCII text are written. MimeUtility.setEncoding rewrites only the charset
        // parameter of Content-Type and keeps the others.
        mHeader.setEncoding(charset);
        if (mBody instanceof Multipart) {
            ((Multipart) mBody).setEncoding(charset);
        } else if (mBody instanceof TextBody) {
            MimeUtility.setEncoding(charset, this);
            ((TextBody) mBody).setEncoding(charset);
        }
    }

    /**
     * The size of the message as read, or as set by its store.
     */
    @Override
    public long getSize() {
        return mSize;
    }

    public void setSize(long size) {
        mSize = size;
    }

    @Override
    public long calculateSize() throws Exception {
        // Serializes the header to count its bytes, adds 2 for the blank CRLF line that writeTo
        // puts after it, then adds the body's own size; a 120-byte header and a 300-byte body give
        // 422.
        return mHeader.computeSize() + 2 + (mBody == null ? 0 : mBody.getSize());
    }

    @Override
    public boolean hasAttachments() {
        if (mAttachmentInSignedPartCount > 0) {
            return true;
        }
        try {
            List<Part> viewables = new ArrayList<Part>();
            List<Part> attachments = new ArrayList<Part>();
            // Leaves are sorted into viewable text or attachments; S/MIME signature and envelope
            // parts in the attachment list are not counted. A MessagingException while walking the
            // tree counts as no attachments.
            MimeUtility.collectParts(this, viewables, attachments);
            return MimeUtility.countAttachments(attachments) > 0;
        } catch (MessagingException e) {
            return false;
        }
    }

    @Override
    public int getAttachmentInSignedPartCount() {
        return mAttachmentInSignedPartCount;
    }

    public void setAttachmentInSignedPartCount(int count) {
        mAttachmentInSignedPartCount = count;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        mHeader.writeTo(out);
        // The empty line ends the header; without it a reader would take the body's first line for
        // a field.
        out.write('\r');
        out.write('\n');
        if (mBody != null) {
            mBody.writeTo(out);
        }
        out.flush();
    }

    /**
     * The whole message text.
     */
    @Override
    public InputStream getInputStream() throws MessagingException {
        // The whole message is serialized into memory before a stream is returned, so a large body
        // is held in memory all at once.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            throw new MessagingException("Unable to write message", e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }
}
