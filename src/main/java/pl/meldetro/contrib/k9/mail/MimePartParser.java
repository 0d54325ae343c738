package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeBodyPart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a MIME part from its text into a given part.
 */
public interface MimePartParser {
    void parse(InputStream in, MimeBodyPart part) throws IOException, MessagingException;
}
