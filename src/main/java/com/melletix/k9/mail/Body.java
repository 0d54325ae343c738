package com.melletix.k9.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The content of a part: read decoded through {@link #getInputStream()}, written in its transfer
 * form through {@link #writeTo(OutputStream)}.
 */
public interface Body {
    InputStream getInputStream() throws MessagingException;

    void writeTo(OutputStream out) throws IOException, MessagingException;

    /**
     * Number of bytes {@link #writeTo(OutputStream)} writes.
     */
    long getSize() throws Exception;

    /**
     * The same as {@link #getSize()}, under the name some callers use.
     */
    default long computeSize() throws Exception {
        return getSize();
    }
}
