package pl.meldetro.smimelib.smime;

import java.io.InputStream;

/**
 * Implementations read from the given stream, and no checked exception may be thrown.
 */
public interface StreamConsumer {

    /**
     * Reads data from the stream passed as a parameter.
     */
    void consume(InputStream inputStream);
}
