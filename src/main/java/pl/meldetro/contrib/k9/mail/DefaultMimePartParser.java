package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeBodyPart;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses the text with the mail model's MIME reader and gives the part its header fields and body.
 */
public class DefaultMimePartParser implements MimePartParser {

    @Override
    public void parse(InputStream in, MimeBodyPart part) throws IOException, MessagingException {
        MimeBodyPart parsed = new MimeBodyPart(in);
        for (String name : parsed.getHeaderNames()) {
            part.removeHeader(name);
            for (String value : parsed.getHeader(name)) {
                part.addHeader(name, value);
            }
        }
        part.setBody(parsed.getBody());
    }
}
