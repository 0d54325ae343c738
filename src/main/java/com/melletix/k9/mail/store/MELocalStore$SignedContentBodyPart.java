package com.melletix.k9.mail.store;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@code SignedContentBodyPart} is a wrapper for the signed content of a {@code multipart/signed} body.
 * It writes its body's content directly.
 *
 */
public class MELocalStore$SignedContentBodyPart extends MELocalStore$LocalMimeBodyPart {

    /**
     * {@inheritDoc}
     *
     * @throws MessagingException
     *             Never thrown in this implementation.
     */
    public MELocalStore$SignedContentBodyPart() throws MessagingException {
    }

    /**
     * Headers of this part are not written; out receives only what the body writes.
     */
    @Override
    public void writeTo(final OutputStream out) throws IOException, MessagingException {
        final Body body = getBody();
        body.writeTo(out);
    }

    @Override
    public long calculateSize() throws Exception {
        // Matches writeTo: only the body's size counts, with no header bytes.
        return getBody().getSize();
    }
}
