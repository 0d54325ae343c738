package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.store.MELocalStore$LocalBinaryBody;

/**
 * Makes the body of a part loaded from the local store, which keeps the decoded content: a part
 * sent as base64 writes it encoded again, any other part writes it as it is.
 */
public final class BodyFactory {

    private BodyFactory() {
    }

    public static Body createBody(Part part, BodySource source) throws MessagingException {
        String[] encoding = part.getHeader("Content-Transfer-Encoding");
        if (encoding != null && encoding.length > 0 && encoding[0].trim().equalsIgnoreCase("base64")) {
            return new MELocalStore$LocalBinaryBody(source);
        }
        return new SourceBodyWriter(source);
    }
}
