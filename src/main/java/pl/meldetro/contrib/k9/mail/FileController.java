package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.internet.BinaryTempFileBody;

import java.io.File;
import java.io.IOException;

/**
 * Hands out the app's temporary files, in the temporary directory the application sets for
 * message bodies. A file stays marked temporary until the code hands it to another app.
 */
public final class FileController {

    private static final FileController INSTANCE = new FileController();

    public static FileController getInstance() {
        return INSTANCE;
    }

    public File createTempFile() throws IOException {
        return createTemporaryFile();
    }

    public ReferencedFile createTemporaryFile() throws IOException {
        File file = File.createTempFile("body", null, BinaryTempFileBody.getTempDirectory());
        ReferencedFile referenced = new ReferencedFile(file.getPath());
        referenced.setTemporary(true);
        return referenced;
    }

    /**
     * A file that knows whether it is still only a temporary copy.
     */
    public static class ReferencedFile extends File {

        private boolean temporary;

        public ReferencedFile(String path) {
            super(path);
        }

        public boolean isTemporary() {
            return temporary;
        }

        public void setTemporary(boolean temporary) {
            this.temporary = temporary;
        }
    }
}
