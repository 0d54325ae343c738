package pl.meldetro.authorization.common.provider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

/**
 * Asks the unlocker application (a separate package bought in the shop) whether it unlocks the
 * application, or one feature of it, through its content provider. Without the unlocker nothing
 * is unlocked.
 */
public class UnlockerProvider {

    public static final String AUTHORITY = "pl.meldetro.securemailexchange.unlocker.provider";

    private static final Uri UNLOCKED_URI = Uri.parse("content://" + AUTHORITY + "/unlocked");

    public static boolean isUnlocked(ContentResolver contentResolver) {
        return queryUnlocked(contentResolver, UNLOCKED_URI);
    }

    public static boolean isFeatureUnlocked(ContentResolver contentResolver, String feature) {
        return queryUnlocked(contentResolver, Uri.withAppendedPath(UNLOCKED_URI, feature));
    }

    private static boolean queryUnlocked(ContentResolver contentResolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[] {"unlocked"}, null, null, null);
            return cursor != null && cursor.moveToFirst() && cursor.getInt(0) == 1;
        } catch (RuntimeException e) {
            // an unlocker that fails to answer unlocks nothing
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
