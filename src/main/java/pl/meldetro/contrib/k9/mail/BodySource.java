/*
 * Holds a message body either as an in-memory byte array or as a content URI read through the
 * application's content resolver, and hands it out as a stream or as bytes. The constructor
 * decides which one is used: the byte constructor leaves uri null, and the URI constructor leaves
 * data null. openInputStream and readBytes try the array first, then the URI, and otherwise give
 * an empty stream.
 */
package pl.meldetro.contrib.k9.mail;

import android.app.Application;
import android.net.Uri;

import com.melletix.k9.mail.MessagingException;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BodySource {
    
    private Application application;
    private Uri uri;
    private long length;
    private byte[] data;
    private static final byte[] EMPTY_BYTES = new byte[] {};

    /**
     * The length is stored as passed and is not checked against what the URI actually yields.
     */
    public BodySource(Application application, Uri uri, long length) {
        super();
        this.application = application;
        this.uri = uri;
        this.length = length;
    }
    
    public BodySource(byte[] data) {
        super();
        this.data = data;
        // A null array gives length 0, and with no URI hasContent() then returns false.
        this.length = data != null ? data.length : 0;
    }

    public InputStream openInputStream() throws MessagingException {
        try {
            if (data != null) {
                return new ByteArrayInputStream(data);
            } else if (uri != null) {
                return application.getContentResolver().openInputStream(uri);
            } else {
                return new ByteArrayInputStream(EMPTY_BYTES);
            }
        } catch (FileNotFoundException e) {
            // A missing URI target reads as an empty body instead of raising an error.
            return new ByteArrayInputStream(EMPTY_BYTES); 
        }
    }
    
    /**
     * URI content is read again on every call, and any read failure returns the shared empty
     * array. Array content is returned as the same instance it was built with, so changing the
     * returned array changes this source.
     */
    public byte[] readBytes() {
        if (data == null) {
            // TODO: consider preloading data instead of reading them from uri on content provider on each read request
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream is = null;
            try {
                is = openInputStream();
                IOUtils.copy(is, out);
                return out.toByteArray();
            } catch (IOException e) {
                return EMPTY_BYTES;
            } catch (MessagingException e) {
                return EMPTY_BYTES;
            }  finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            return data;
        }
    }

    public Uri getUri() {
        return uri;
    }

    public byte[] getData() {
        return data;
    }

    public long getLength() {
        return length;
    }
    
    public boolean hasContent() {
        return uri != null || data != null;
    }
    
}
