/*
 * Keeps a message body in a file. A writer fills a new temp file through openOutputStream, and
 * readers then open that file again for each getInputStream or writeTo call.
 */
package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A {@link Body} implementation backed by a file
 */
public class FileBody implements Body {

    private File file;

    /**
     * Each call makes a new temp file through FileController and replaces the held file, so the
     * body reads whatever the latest stream wrote.
     */
    public OutputStream openOutputStream() throws IOException {
        file = FileController.getInstance().createTempFile();
        return new FileOutputStream(file);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        try {
            return new FileInputStream(file);
        } catch (IOException ioe) {
            throw new MessagingException("Unable to open body", ioe);
        }
    }

    /**
     * Copies the whole file to outputStream and closes only the file stream it opened here; the
     * caller still owns outputStream.
     */
    @Override
    public void writeTo(OutputStream outputStream) throws IOException, MessagingException {
        InputStream in = null;
        try {
            in = getInputStream();
            IOUtils.copy(in, outputStream);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    @Override
    public long getSize() throws Exception {
        return file.length();
    }

}
