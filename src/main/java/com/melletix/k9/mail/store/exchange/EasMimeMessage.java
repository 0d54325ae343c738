/*
 * MIME message for Exchange mail whose raw headers live in one MimeHeader, while fields for
 * addresses, date, message ID and references cache parsed values. Setters write the header and
 * update the cache together; getters parse the header on first use and keep the result until a
 * setter replaces or clears it. setBody adds MIME-Version and, for multipart or text bodies,
 * Content-Type and transfer-encoding headers. writeTo and computeSize both treat the message as
 * header, blank CRLF line, then body. Copies are fresh instances filled by copyTo.
 */
package com.melletix.k9.mail.store.exchange;

import com.melletix.k9.helper.MESequenceInputStream;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.internet.IMimeMessage;
import com.melletix.k9.mail.internet.MimeHeader;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.transport.AddressParser;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.apache.james.mime4j.dom.field.DateTimeField;
import org.apache.james.mime4j.field.DefaultFieldParser;

/**
 * A MIME message for Exchange accounts, built from a {@link MimeHeader} and a {@link Body}.
 */
public class EasMimeMessage extends EasAbstractMessage implements IMimeMessage {

    /**
     * Holds every raw header line, and the cached fields below are derived from it.
     */
    protected MimeHeader header = new MimeHeader();
    /**
     * A null address array means not parsed yet, and the matching getter fills it from the header
     * on its next call.
     */
    protected Address[] from;
    protected Address[] to;
    protected Address[] cc;
    protected Address[] bcc;
    protected Address[] replyTo;
    protected Date date;
    protected SimpleDateFormat dateFormat;
    protected String messageId;
    protected String[] references;
    /**
     * Zero means the size is unknown, which is what hasSize reports as false.
     */
    protected int size;


    public EasMimeMessage() {

    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Builds the copy through copyMessage instead of super.clone, so copyTo alone decides what
        // the clone carries.
        return copyMessage();
    }

    @Override public IMessage copy() {
    	return copyMessage();
    }

    @Override
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getSize() {
    	return size;
    }
    /**
     * Setting the sent date will cause the MimeMessage to add a "Date" header to the message.
     */
    @Override
    public void setSentDate(Date sentDate) throws MessagingException {
        // The formatter is created on first use and reused, and Locale.US keeps day and month
        // names in English as RFC 822 dates expect.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        }
        // This appends rather than replaces, so calling it twice leaves two Date headers, which is
        // why replaceSentDate removes the old one first.
        addHeader("Date", dateFormat.format(sentDate));
        setDate(sentDate);
    }
    /**
     * Removes any existing "Date" header and sets the sent date again.
     */
    public void replaceSentDate(Date sentDate) throws MessagingException {
    	// Removing first leaves exactly one Date header after setSentDate appends the new one.
    	removeHeader("Date");
    	setSentDate(sentDate);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setMessageId(String messageId) throws UnavailableStorageException {
        setHeader("Message-ID", messageId);
        this.messageId = messageId;
    }

    @Override
    public boolean hasSize() {
        return size > 0;
    }

    /**
     * The new message starts empty, and copyTo fills it from this one.
     */
    public EasMimeMessage copyMessage() {
    	EasMimeMessage ret = new EasMimeMessage();

    	copyTo(ret);
    	return ret;
    }

    protected String getFirstHeader(String name) {
        return header.getFirstHeader(name);
    }

    @Override
    public void addHeader(String name, String value) throws UnavailableStorageException {
        header.addHeader(name, value);
    }

    @Override
    public void setHeader(String name, String value) throws UnavailableStorageException {
        header.setHeader(name, value);
    }

    @Override public String[] getHeaders(String name) throws UnavailableStorageException {
    	return header.getHeader(name);
    }

    public void removeHeader(String name) throws UnavailableStorageException {
        header.removeHeader(name);
    }

    @Override
    public Set<String> getHeaderNames() throws UnavailableStorageException {
        return header.getHeaderNames();
    }

    @Override
    public void setRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        // For each recipient type, a null or empty array removes the header and clears the cache,
        // so a later getRecipients parses again. Otherwise the header is replaced and the array
        // cached. For example, TO with two addresses sets one "To" header holding both.
        if (type == RecipientType.TO) {
            if (addresses == null || addresses.length == 0) {
                removeHeader("To");
                this.to = null;
            } else {
                setHeader("To", Address.toString(addresses));
                this.to = addresses;
            }
        } else if (type == RecipientType.CC) {
            if (addresses == null || addresses.length == 0) {
                removeHeader("CC");
                this.cc = null;
            } else {
                setHeader("CC", Address.toString(addresses));
                this.cc = addresses;
            }
        } else if (type == RecipientType.BCC) {
            if (addresses == null || addresses.length == 0) {
                removeHeader("BCC");
                this.bcc = null;
            } else {
                setHeader("BCC", Address.toString(addresses));
                this.bcc = addresses;
            }
        } else {
            // Any type other than TO, CC or BCC throws, and nothing is changed.
            throw new MessagingException("Unrecognized recipient type.");
        }
    }
    @Override
    public void setPreamble(String preamble) throws MessagingException {
        // not currently implemented for EasMessage

    }
	@Override
	public void clearPending() throws MessagingException {
        // not currently implemented for EasMessage

	}

    @Override
    public String getContentDisposition() throws MessagingException{
        return this.getFirstHeader("Content-Disposition");
    }

    @Override
    public String getContentTransferEncoding() throws MessagingException {
        String header = getFirstHeader("Content-Transfer-Encoding");
        return (header == null) ? null : header;
    }
    @Override
    public String getContentMd5() throws MessagingException {
        // This method is not yet implemented for EasMessage
        return null;
    }
    @Override
    public String getMimeType() throws MessagingException {
        // getContentType falls back to text/plain, so this never receives a null header.
        return MimeUtility.getHeaderParameter(getContentType(), null);
    }
    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        // The header is written straight to out, and the writer then adds the blank CRLF line.
        // Flushing before the body keeps that line between header and body bytes.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out), 1024);
        header.writeTo(out);
        writer.write("\r\n"); // end of header
        writer.flush();
        // Without a body only the header and separator are written.
        if (body != null) {
            body.writeTo(out);
        }
    }
	@Override
	public long computeSize() throws Exception {
		// The sum counts the header, the body and two characters for the separator CRLF. For
		// example, a 120-character header and a 300-character body give 422.
		long len = 0;

		if(header != null)
			len += header.computeSize();
		if(body != null)
			len += body.computeSize();
		len += "\r\n".length();
		return len;
	}

	@Override
	public long getLength() {
		return length;
	}
	@Override
	public InputStream getInputStream() throws MessagingException {
		ByteArrayOutputStream out = null;

		try {
			out = new ByteArrayOutputStream();
			header.writeTo(out);
			// Header bytes are buffered and chained ahead of the body stream. The result is null
			// when there is no body, when the body has no stream, or when writing the header
			// fails.
			return body != null && body.getInputStream() != null ? new MESequenceInputStream(new ByteArrayInputStream(out.toByteArray()), body.getInputStream()) : null;
		}catch(IOException e) {
			e.printStackTrace();
		}finally {
			if(out != null)
				try {
					out.close();
				}catch(IOException e) {
					e.printStackTrace();
				}
		}
		return null;
	}

    @Override
    public long getSizeLong() {
        return size;
    }

    @Override
    public String getContentId() {
        // not implemented for EAS
        return "";
    }

    @Override
    public String getSubject() {
        // Encoded words in the Subject header are decoded on every call, and nothing is cached.
        return MimeUtility.decodeHeader(getFirstHeader("Subject"), this);
    }

    @Override
    public void setSubject(String subject) throws MessagingException{
        setHeader("Subject", subject);
    }

    @Override
    public Date getSentDate() {
        // A missing or malformed Date header leaves date null, so parsing is tried again on the
        // next call.
        if (date == null) {
            try {
                // The mime4j parser expects a whole field line, so the "Date: " prefix is added to
                // the unfolded value.
                date = ((DateTimeField)DefaultFieldParser.parse(
                        "Date: " + MimeUtility.unfoldAndDecode(getFirstHeader("Date"))
                        )).getDate();
            } catch (Exception e) { /* throws an exception if date format is malformed */ }
        }
        return date;
    }

    @Override
    public Address[] getRecipients(RecipientType type) throws MessagingException {
        // color receives whichever cached array the branch selects.
        Address[] color;

        if(type == RecipientType.TO) {
            // Each type is parsed from its header only while its cache is null, and setRecipients
            // resets the cache.
            if(to == null)
                to = AddressParser.parse(MimeUtility.unfold(getFirstHeader("To")));
            color = to;
        }else if(type == RecipientType.CC) {
            if(cc == null)
                cc = AddressParser.parse(MimeUtility.unfold(getFirstHeader("CC")));
            color = cc;
        }else if(type == RecipientType.BCC) {
            if(bcc == null)
                bcc = AddressParser.parse(MimeUtility.unfold(getFirstHeader("BCC")));
            color = bcc;
        }else {
            throw new MessagingException("Unrecognized recipient type.");
        }
        return color;
    }

    @Override
    public Address[] getFrom() {
        if(from == null) {
            String list = MimeUtility.unfold(getFirstHeader("From"));
            // When From is absent or empty, the Sender header is used instead.
            if(list == null || list.length() == 0) {
                list = MimeUtility.unfold(getFirstHeader("Sender"));
            }
            from = AddressParser.parse(list);
        }

        return from;
    }

    @Override
    public void setFrom(Address from) throws MessagingException{
        // A null sender clears only the cache and leaves any existing From header, so getFrom
        // later parses that header again.
        if(from != null) {
            setHeader("From", from.toEncodedString());
            this.from = new Address[] { from };
        }else {
            this.from = null;
        }
    }

    @Override
    public Address[] getReplyTo() {
        if(replyTo == null) {
            // The Reply-to header is parsed once and cached until setReplyTo changes it.
            replyTo = AddressParser.parse(MimeUtility.unfold(getFirstHeader("Reply-to")));
        }
        return replyTo;
    }

    public void setReplyTo(Address[] replyTo) throws MessagingException {
        if(replyTo == null || replyTo.length == 0) {
            removeHeader("Reply-to");
            this.replyTo = null;
        }else {
            setHeader("Reply-to", Address.toString(replyTo));
            this.replyTo = replyTo;
        }
    }

    @Override
    public String getMessageId() throws MessagingException {
        // The cached value is used first, then the header. Only if both are missing is an ID
        // generated and written to the header, so repeated calls return the same ID.
        if (messageId == null) {
            messageId = getFirstHeader("Message-ID");
        }
        if (messageId == null) {
            setMessageId(generateMessageId());
        }
        return messageId;
    }

    private String generateMessageId() {
        // A random UUID wrapped in angle brackets gives the usual Message-ID form.
        return "<" + UUID.randomUUID().toString() + "@email.android.com>";
    }

    @Override
    public String[] getReferences() throws MessagingException {
        if (references == null) {
            // Every References header value is returned, not just the first, and cached after the
            // first read.
            references = getHeaders("References");
        }
        return references;
    }

    @Override
    public Body getBody() {
        return body;
    }

    @Override
    public String getContentType() throws MessagingException {
        String type = getFirstHeader("Content-Type");
        // A message without a Content-Type header is treated as text/plain.
        return type == null ? "text/plain" : type;
    }

    @Override
    public void setBody(Body body) throws MessagingException{
        this.body = body;
        // Every body sets MIME-Version, while other body types get no further headers.
        setHeader("MIME-Version", "1.0");
        if (body instanceof Multipart) {
            Multipart multipart = ((Multipart)body);
            // The multipart is linked to this message, and its own content type replaces the
            // header.
            multipart.setParent(this);
            setHeader("Content-Type", multipart.getContentType());

        }else if(body instanceof TextBody) {
            // A text body gets charset=utf-8 appended if none is declared, so with no Content-Type
            // the header becomes "text/plain; charset=utf-8". The transfer encoding defaults to
            // quoted-printable.
            String type = getContentType();
            String charset = MimeUtility.getHeaderParameter(getContentType(), "charset");
            if(charset == null)
                type += "; charset=utf-8";

            String encoding = getContentTransferEncoding();
            if(encoding == null)
                encoding = "quoted-printable";

            setHeader("Content-Type", type);
            setHeader("Content-Transfer-Encoding", encoding);
        }
    }

    @Override
    public void setTransferEncoding(String transferEncoding) throws UnavailableStorageException {
        // A multipart passes the encoding to its parts, and a text body gets both header and body
        // updated. Any other body is left as is.
        if (body instanceof Multipart) {
            ((Multipart)body).setTransferEncoding(transferEncoding);
        }else if(body instanceof TextBody) {
            this.setHeader("Content-Transfer-Encoding", transferEncoding);
            ((TextBody)body).setTransferEncoding(transferEncoding);
        }
    }

    @Override
    public void setEncoding(String encoding) throws MessagingException {
        // The header is re-encoded first, then the body by its kind.
        header.setEncoding(encoding);
        if(body instanceof Multipart) {
            ((Multipart)body).setEncoding(encoding);
        }else if (body instanceof TextBody) {
            MimeUtility.setEncoding(encoding, this);
            ((TextBody)body).setEncoding(encoding);
        }
    }

    @Override
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        // Flag state is kept by the superclass.
        super.setFlagInternal(flag, set);
    }

    protected Body body;
    protected int length;


    /**
     * Returned by getUid and set only through setUid.
     */
    protected int uid;

    @Override
    public void setUid(int uid) {
    	this.uid = uid;
    }

    @Override
    public int getUid() {
    	return uid;
    }
}
