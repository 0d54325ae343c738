package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.store.MELocalStore$LocalBinaryBody;

/**
 * Makes the body of a part loaded from the local store, which keeps the decoded content: a
 * multipart gets an empty multipart of its type, which the store fills with its child parts; a part
 * sent as base64 writes it encoded again, any other part writes it as it is.
 */
public final class BodyFactory {

    private BodyFactory() {
    }

    public static Body createBody(Part part, BodySource source) throws MessagingException {
        if (part.getMimeType().startsWith("multipart/")) {
            return new MimeMultipart(part.getContentType());
        }
        String[] encoding = part.getHeader("Content-Transfer-Encoding");
        if (encoding != null && encoding.length > 0 && encoding[0].trim().equalsIgnoreCase("base64")) {
            return new MELocalStore$LocalBinaryBody(source);
        }
        return new SourceBodyWriter(source);
    }
}
