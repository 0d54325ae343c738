package pl.meldetro.smimelib.smime;

import java.io.OutputStream;

/**
 * A simple byte array implementation of StreamWriter.
 *
 * @see StreamWriter
 */
class ByteArrayDataSource2 implements StreamWriter
{
    byte[] data;

    /**
     * Writes data to output stream.
     *
     * @param out the output stream
     * @throws Exception in case of errors
     */
    @Override
    public void write(OutputStream out) throws Exception
    {
        // data must be set first; a null array makes out.write throw NullPointerException.
        out.write(data);
    }
}
