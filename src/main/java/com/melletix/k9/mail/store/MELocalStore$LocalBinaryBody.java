package com.melletix.k9.mail.store;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.filter.Base64;
import com.melletix.k9.mail.filter.Base64OutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import pl.meldetro.contrib.k9.mail.BodySource;
import pl.meldetro.contrib.k9.mail.DownloadableBody;

/**
 * A body that is backed by a {@link BodySource} or directly by a byte array.
 *
 */
public class MELocalStore$LocalBinaryBody extends DownloadableBody {

    private boolean partial;

    /**
     * Create a new instance of {@link DownloadableBody} that is backed by the given source.
     *
     * @param is
     *            The source to use as backend
     */
    public MELocalStore$LocalBinaryBody(final BodySource is) {
        source = is;
    }

    /**
     * Create a new instance of {@link DownloadableBody} that is backed by a local
     * byte array.
     *
     * @param data
     *            The {@code ByteArray} to use as backend source
     */
    public MELocalStore$LocalBinaryBody(final byte[] data) {
        this(new BodySource(data));
    }

    /**
     * Always emits the source Base64-encoded.
     */
    @Override
    public void writeTo(final OutputStream out) throws IOException, MessagingException {
        final InputStream in = getInputStream();
        try {
            final Base64OutputStream base64Os = new Base64OutputStream(out);
            try {
                IOUtils.copy(in, base64Os);
            } finally {
                // Closing the Base64 stream writes its final partial group; without it the last bytes of
                // encoded output would be missing.
                base64Os.close();
            }
        } finally {
            in.close();
        }
    }

    @Override
    public long calculateSize() throws Exception {
        // Takes the raw length from available(), so it is exact only when the source reports its
        // whole length there. Base64 yields four characters per three bytes, so 12 bytes become 16
        // characters before any line separators.
        final InputStream in = getInputStream();
        try {
            return new Base64().getEncodedLength(in.available());
        } finally {
            in.close();
        }
    }

    public boolean isPartial() {
        return partial;
    }

}
