package com.melletix.k9.mail;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A MIME entity: headers and a body.
 */
public interface Part {
    void addHeader(String name, String value) throws MessagingException;

    void removeHeader(String name) throws MessagingException;

    void setHeader(String name, String value) throws MessagingException;

    /**
     * All values of the named header, or null when there is none.
     */
    String[] getHeader(String name) throws MessagingException;

    Body getBody();

    void setBody(Body body) throws MessagingException;

    String getContentType() throws MessagingException;

    String getDisposition() throws MessagingException;

    String getContentId() throws MessagingException;

    /**
     * The Content-Transfer-Encoding header as written.
     */
    String getTransferEncoding() throws MessagingException;

    /**
     * The transfer encoding in lower case, without parameters.
     */
    String getEncoding() throws MessagingException;

    /**
     * The type and subtype of the Content-Type, in lower case.
     */
    String getMimeType() throws MessagingException;

    boolean isMimeType(String mimeType) throws MessagingException;

    void writeTo(OutputStream out) throws IOException, MessagingException;

    /**
     * Number of bytes {@link #writeTo(OutputStream)} writes.
     */
    long calculateSize() throws Exception;
}
