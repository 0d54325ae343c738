/*
 * Exposes attachments to other apps as read-only content Uris. Each Uri path carries what to open,
 * the MIME type, the display name and the size. getAttachmentUri encodes these. getType and query
 * read them back from the Uri without touching any file, while openFile resolves the first two
 * segments to a file. The authority is a static field that init replaces with one based on the
 * package name when the provider is created.
 */
package pl.meldetro.contrib.k9.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.store.StorageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves attachment files to the viewers the user opens them with:
 * content://AUTHORITY/ACCOUNT_UUID/PART_ID/MIME_TYPE/NAME/SIZE for a part saved in an account's
 * attachment directory, content://AUTHORITY/file/PATH/MIME_TYPE/NAME/SIZE for a copy in the app's
 * own storage.
 */
public class AttachmentProvider extends ContentProvider {

    private static final String FILE = "file";
    /**
     * Default authority, used by any Uri built before init runs.
     */
    private static String authority = "pl.meldetro.securemail.attachmentprovider";

    public static void init(Context context) {
        // Uris built after this carry the authority derived from the package name.
        authority = context.getPackageName() + ".attachmentprovider";
    }

    public static Uri getAttachmentUri(Account account, long partId, String mimeType, String name, long size) {
        // The part id is written as a decimal string and parsed back in getFile.
        return build(account.getUuid(), Long.toString(partId), mimeType, name, size);
    }

    public static Uri getAttachmentUri(Account account, File file, String mimeType, String name, long size) {
        // The absolute path goes in as a single segment. appendPath encodes its slashes, so
        // getPathSegments returns it whole.
        return build(FILE, file.getAbsolutePath(), mimeType, name, size);
    }

    /**
     * A null MIME type becomes application/octet-stream, and a null name becomes an empty segment.
     */
    private static Uri build(String first, String second, String mimeType, String name, long size) {
        return new Uri.Builder().scheme("content").authority(authority).appendPath(first).appendPath(second)
                .appendPath(mimeType != null ? mimeType : "application/octet-stream")
                .appendPath(name != null ? name : "").appendPath(Long.toString(size)).build();
    }

    private File getFile(Uri uri) throws FileNotFoundException {
        // Only Uris with at least five segments are resolved; anything shorter is reported as not
        // found.
        if (uri.getPathSegments().size() < 5) {
            throw new FileNotFoundException(uri.toString());
        }
        String first = uri.getPathSegments().get(0);
        String second = uri.getPathSegments().get(1);
        try {
            if (FILE.equals(first)) {
                // Canonicalising resolves .. and symbolic links before the prefix test, so a path
                // like data/../elsewhere is judged by where it really points.
                File file = new File(second).getCanonicalFile();
                String own = getContext().getApplicationInfo().dataDir;
                // The separator appended to each root means only files inside the data or cache
                // directory pass. The directory itself fails, and so does a sibling whose name
                // merely shares the prefix.
                if (file.getPath().startsWith(new File(own).getCanonicalPath() + File.separator)
                        || file.getPath().startsWith(getContext().getCacheDir().getCanonicalPath() + File.separator)) {
                    return file;
                }
            } else {
                // Any other first segment is taken as an account UUID; an unknown account ends in
                // FileNotFoundException.
                Account account = Preferences.getPreferences(getContext()).getAccount(first);
                if (account != null) {
                    File dir = StorageManager.getInstance((android.app.Application) getContext().getApplicationContext())
                            .getAttachmentDirectory(first, account.getPreferences().getLocalStorageProviderId());
                    // Parsing and reformatting the part id lets only a plain number name the file;
                    // for example, 0042 becomes 42. Text that is not a number throws
                    // NumberFormatException and ends as not found.
                    return new File(dir, Long.toString(Long.parseLong(second)));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // falls through to not found
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        init(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The MIME type is taken from the third segment as given, without looking at the file.
        return uri.getPathSegments().size() >= 5 ? uri.getPathSegments().get(2) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (uri.getPathSegments().size() >= 5) {
            // The name and size come straight from the Uri, so the size segment must be a number
            // for Long.valueOf.
            cursor.addRow(new Object[] {uri.getPathSegments().get(3), Long.valueOf(uri.getPathSegments().get(4))});
        }
        return cursor;
    }

    /**
     * Nothing can be written through this provider: insert, delete and update change nothing.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
