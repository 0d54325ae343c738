/*
 * Callback that writes content to a given output stream and may throw any exception.
 */
package pl.meldetro.smimelib.smime;

import java.io.OutputStream;

public interface StreamWriter {

    void write(OutputStream outputStream) throws Exception;
}
