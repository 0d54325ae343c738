/*
 * Holds a MIME body part as a header plus a body and writes them out in that form. setBody keeps
 * the Content-Type and Content-Transfer-Encoding headers in step with a multipart or text body.
 * The getters read those headers unfolded and normalized. writeTo and calculateSize follow the
 * same layout: header, a CRLF, then the body.
 */
package com.melletix.k9.mail.internet;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Set;

/**
 * A body part of a MIME multipart.
 */
public class MimeBodyPart extends BodyPart {
    protected MimeHeader mHeader = new MimeHeader();

    protected Body mBody;

    public MimeBodyPart() throws MessagingException {
        this((Body) null);
    }

    public MimeBodyPart(Body body) throws MessagingException {
        this(body, null);
    }

    /**
     * A part read from its MIME text.
     */
    public MimeBodyPart(InputStream in) throws IOException, MessagingException {
        // The parser fills the header and assigns the body straight to the field, so setBody does
        // not rewrite the parsed headers.
        MimeParser.parse(in, this, mHeader, new MimeParser.BodySetter() {
            @Override
            public void setBody(Body body) {
                mBody = body;
            }
        });
    }

    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        // The type is added before setBody so a text body builds its Content-Type from it:
        // "text/html" becomes "text/html; charset=" followed by the body's encoding.
        if (mimeType != null) {
            addHeader("Content-Type", mimeType);
        }
        setBody(body);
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
    public Body getBody() {
        return mBody;
    }

    /**
     * Sets the body; a multipart body gives the part its Content-Type, a text body its charset and
     * transfer encoding.
     */
    @Override
    public void setBody(Body body) throws MessagingException {
        this.mBody = body;
        if (body instanceof Multipart) {
            Multipart multipart = ((Multipart) body);
            // The multipart learns its parent before its content type is copied into this part's
            // header.
            multipart.setParent(this);
            setHeader("Content-Type", multipart.getContentType());
        } else if (body instanceof TextBody) {
            // setHeader replaces the existing header, and getMimeType here reads the current type,
            // falling back to text/plain when none is set.
            setHeader("Content-Type", getMimeType() + "; charset=" + ((TextBody) body).getEncoding());
            setHeader("Content-Transfer-Encoding", ((TextBody) body).getTransferEncoding());
        }
    }

    @Override
    public String getContentType() throws MessagingException {
        String contentType = getFirstHeader("Content-Type");
        // A part without a Content-Type header counts as text/plain.
        return contentType == null ? "text/plain" : MimeUtility.unfold(contentType);
    }

    @Override
    public String getDisposition() throws MessagingException {
        return MimeUtility.unfold(getFirstHeader("Content-Disposition"));
    }

    /**
     * The id without its angle brackets, as "cid:" references in a body name it.
     */
    @Override
    public String getContentId() throws MessagingException {
        String id = MimeUtility.unfold(getFirstHeader("Content-ID"));
        // Surrounding whitespace is dropped, then one pair of enclosing angle brackets. For
        // example, "<img1@host>" becomes "img1@host", and an id without brackets stays as it is.
        return id == null ? null : id.trim().replaceAll("^<(.*)>$", "$1");
    }

    @Override
    public String getTransferEncoding() throws MessagingException {
        return MimeUtility.unfold(getFirstHeader("Content-Transfer-Encoding"));
    }

    @Override
    public String getEncoding() throws MessagingException {
        String encoding = MimeUtility.getHeaderParameter(getTransferEncoding(), null);
        // Lower-cased with Locale.US, so the result does not depend on the device language.
        return encoding == null ? null : encoding.toLowerCase(Locale.US);
    }

    @Override
    public String getMimeType() throws MessagingException {
        // Because getContentType never returns null, this falls back to text/plain, lower-cased
        // with Locale.US so comparisons do not depend on the device language.
        return MimeUtility.getHeaderParameter(getContentType(), null).toLowerCase(Locale.US);
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        return getMimeType().equalsIgnoreCase(mimeType);
    }


    @Override
    public long calculateSize() throws Exception {
        // The 2 counts the CRLF that writeTo puts between header and body; a missing body adds
        // nothing.
        return mHeader.computeSize() + 2 + (mBody == null ? 0 : mBody.getSize());
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        mHeader.writeTo(out);
        out.write('\r');
        out.write('\n');
        // A part with no body is written as its header and the blank line only.
        if (mBody != null) {
            mBody.writeTo(out);
        }
        out.flush();
    }
}
