/*
 * Describes one mail attachment by its source URI or local file path, display name, byte size,
 * MIME type and content ID, and can be passed between Android components as a Parcelable or
 * Java-serialized. The Uri constructor fills missing values in a fixed order: the content
 * resolver's metadata first, then fallbacks taken from the URI itself (last path segment for the
 * name, file or cache-directory length for the size, extension lookup for the type). Parcel
 * writing and reading use one fixed field order, and the two sides must keep it in step.
 */
package com.melletix.k9.mail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.internet.MimeUtility;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

import pl.meldetro.contrib.k9.mail.FileController;

public class Attachment implements Parcelable, Serializable {
    private static final long serialVersionUID = 3642382876618963734L;

    /**
     * Kept as a string rather than a Uri; getUri parses it back, and it stays null for attachments
     * built from a file name.
     */
    public String uri;
    public String filename;
    public String name;
    public long size;
    public String contentType;
    public String contentId;
    /**
     * Starts at -1; of the constructors here, only the Parcel one sets it.
     */
    public long partId = -1;

    public Attachment() {
    }

    public Attachment(String filename, String name, String contentType, String contentId) {
        this.filename = filename;
        this.name = name;
        // File.length gives 0 for a missing file, so a bad path yields size 0 rather than an
        // error.
        this.size = new File(filename).length();
        this.contentType = contentType;
        this.contentId = contentId;
    }

    public Attachment(Uri uri, String name, String mimeType, String contentId) {
        this.uri = uri.toString();
        // Null for anything but a file: URI, because resolveFilePath swallows the conversion
        // error.
        this.filename = resolveFilePath(uri);

        ContentResolver cr = K9.app.getContentResolver();

        long size = querySize(cr, uri);

        // A provider may report no size (-1 from querySize) or 0; in that case the size is
        // measured from the file or its cache copy instead.
        if (size <= 0) {
            size = computeSize(uri);
        }


        // A caller-supplied name or type wins, and each fallback below runs only while the value
        // is still null. Example: a content URI ending in photo.jpg with no display-name row gets
        // the name photo.jpg, and if the resolver has no type, it gets the type guessed from that
        // extension.
        if (name == null) {
            name = queryDisplayName(cr, uri);
        }
        if (name == null) {
            name = getFileNameFromUri(uri);
        }

        if (mimeType == null) {
            mimeType = queryMimeType(cr, uri);
        }
        if (mimeType == null) {
            mimeType = guessMimeType(name);
        }

        this.name = name;
        this.size = size;
        this.contentType = mimeType;
        this.contentId = contentId;
    }

    private String queryDisplayName(ContentResolver cr, Uri uri) {
        String name = null;

        // The projection has a single column, so the value is at index 0; only the first row is
        // read, and the cursor is closed even if reading throws.
        Cursor metadataCursor = cr.query(uri, new String[] {
            OpenableColumns.DISPLAY_NAME
        }, null, null, null);

        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    name = metadataCursor.getString(0);
                }
            } finally {
                metadataCursor.close();
            }
        }

        return name;
    }

    private long querySize(ContentResolver cr, Uri uri) {
        // -1 is returned when the provider gives no cursor or no rows, which the constructor
        // treats like an unknown size.
        long size = -1;

        Cursor metadataCursor = cr.query(uri, new String[] {
            OpenableColumns.SIZE
        }, null, null, null);

        if (metadataCursor != null) {
            try {
                if (metadataCursor.moveToFirst()) {
                    size = metadataCursor.getLong(0);
                }
            } finally {
                metadataCursor.close();
            }
        }

        return size;
    }

    private String queryMimeType(ContentResolver cr, Uri uri) {
        String type = null;

        if (uri != null)
            type = cr.getType(uri);

        // A wildcard type says nothing, so an extension-based guess from the URI string replaces
        // it, unless that guess is itself the default type.
        if ("*/*".equals(type)) {
            String guessedType = guessMimeType(uri.toString());
            if (!MimeUtility.isDefaultMimeType(guessedType)) {
                type = guessedType;
            }
        }

        return type;
    }

    private String resolveFilePath(Uri uri) {
        String path = null;
        try {
            // java.io.File(URI) accepts only absolute, hierarchical file: URIs; anything else
            // throws, and the method returns null.
            path = new File(new URI(uri.toString())).getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    private String guessMimeType(String name) {
        return MimeUtility.getMimeTypeByExtension(name);
    }

    private String getFileNameFromUri(Uri uri) {
        return uri.getLastPathSegment();
    }

    private long computeSize(Uri uri) {
        long size = 0;
        String uriString = uri.toString();

        try {

            // Only two cases are sized: a file: URI by its file length, and a content: URI from
            // the one matching authority, whose file is looked up by last path segment in the app
            // cache directory. Every other case logs a warning and leaves the size at 0.
            if (uriString.startsWith("file://")) {
                File f = new File(new URI(uriString.toString()));
                String path = f.getAbsolutePath();
                size = f.length();
            }
            // Content can be provided ONLY by local FileProvider
            else if (uriString.startsWith("content://"))  {

                String authority = uri.getAuthority();
                if (authority.equalsIgnoreCase("pl.meldetro.securephone.sharefileprovider")) {

                    String fileName = uri.getLastPathSegment();
                    if (fileName != null) {

                    String path = K9.app.getCacheDir().getAbsolutePath() + File.separator + fileName;
                    File f = new File(path);
                    if (f.exists()) {
                        size = f.length();
                    } else {
                        MLog.warn(MLog.getTag(this), "File provied by content provider doesn't exists anymore: " + uriString);
                    }
                } else {
                    MLog.warn(MLog.getTag(this), "Not a file provied by content provider: " + uriString);
                }
            } else {
                MLog.warn(MLog.getTag(this), "Not a file: " + uriString);
            }

         } else {
            MLog.warn(MLog.getTag(this), "Not a file: " + uriString);

         }

        } catch (URISyntaxException e) {
            // A malformed file: URI is logged, and the method also returns 0.
            MLog.error(MLog.getTag(this), "URISyntaxException: " + e.getMessage(), e);
        }
        return size;
    }


    public Uri getUri() {
        // Rebuilds the Uri from the stored string; null when no URI was set, as with the file-name
        // constructor.
        return uri != null ? Uri.parse(uri) : null;
    }

    public void makePersistent() {
        if (filename == null) {
            return;
        }

        File f = new File(filename);
        if (f != null && f instanceof FileController.ReferencedFile) {
            ((FileController.ReferencedFile) f).setTemporary(false);
        }
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly; changing one without the
        // other shifts every later value.
        dest.writeString(uri);
        dest.writeString(filename);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeString(contentType);
        dest.writeString(contentId);
        dest.writeLong(partId);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    /**
     * Reads fields in the same order writeToParcel wrote them, including partId.
     */
    public Attachment(Parcel in) {
        uri = in.readString();
        filename = in.readString();
        name = in.readString();
        size = in.readLong();
        contentType = in.readString();
        contentId = in.readString();
        partId = in.readLong();
    }
}
