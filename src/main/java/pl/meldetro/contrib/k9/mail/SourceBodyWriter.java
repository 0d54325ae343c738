/*
 * A body whose content comes from a BodySource, kept in the source field inherited from
 * DownloadableBody.
 */
package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.MessagingException;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;

public class SourceBodyWriter extends DownloadableBody {

    public SourceBodyWriter(BodySource source) {
        this.source = source;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        IOUtils.copy(getInputStream(), out);
    }

    @Override
    public long getSize() throws Exception {
        // Reports the length held by the BodySource rather than counting the bytes actually
        // written.
        return source.getLength();
    }

}
