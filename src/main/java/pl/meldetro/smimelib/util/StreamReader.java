package pl.meldetro.smimelib.util;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads length-prefixed fields.
 */
public class StreamReader {

    /**
     * Reads exactly length bytes; a shorter stream throws EOFException.
     */
    public static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] result = new byte[length];
        in.readFully(result);
        return result;
    }
}
