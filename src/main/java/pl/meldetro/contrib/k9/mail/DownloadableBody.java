package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;

import java.io.InputStream;

/**
 * A body whose content comes from a {@link BodySource}: in memory, behind a content Uri, or not
 * downloaded yet. Subclasses write it in their transfer form.
 */
public abstract class DownloadableBody implements Body {

    protected BodySource source;

    public BodySource getSource() {
        return source;
    }

    public BodySource getBodySource() {
        return source;
    }

    /**
     * The decoded content; empty when there is no source.
     */
    @Override
    public InputStream getInputStream() throws MessagingException {
        return (source != null ? source : new BodySource(null)).openInputStream();
    }

    @Override
    public long getSize() throws Exception {
        return calculateSize();
    }

    public long calculateSize() throws Exception {
        return source != null ? source.getLength() : 0;
    }
}
