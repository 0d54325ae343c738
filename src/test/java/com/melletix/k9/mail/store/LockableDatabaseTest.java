/*
 * Tests how LockableDatabase handles transactions and unavailable storage. Each test builds a
 * database named "test" whose schema callback creates an items table, and reads the row count
 * through execute. One test shows that an insert is rolled back when the callback throws inside a
 * transaction. The other shows that an unknown provider id and removed external storage both end
 * in UnavailableStorageException.
 */
package com.melletix.k9.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockableDatabaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private LockableDatabase database(String providerId) {
        // The schema step uses IF NOT EXISTS, so running it on a file that already has the table
        // leaves that table as it is.
        LockableDatabase db = new LockableDatabase(app, "test", new LockableDatabase.SchemaDefinition() {
            @Override
            public void upgradeDatabase(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS items (name TEXT)");
            }
        });
        db.setStorageProviderId(providerId);
        return db;
    }

    private static int count(LockableDatabase db) throws UnavailableStorageException {
        // COUNT(*) always yields exactly one row, so moveToFirst followed by getInt(0) is enough.
        // The false flag asks for no transaction, unlike the true used in the failing insert.
        return db.execute(false, new LockableDatabase.DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) {
                Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM items", null);
                cursor.moveToFirst();
                int count = cursor.getInt(0);
                cursor.close();
                return count;
            }
        });
    }

    @Test
    public void failedTransactionStoresNothing() throws Exception {
        LockableDatabase db = database(StorageManager.INTERNAL);
        try {
            // true runs the callback in a transaction, so the insert is undone when the callback
            // throws.
            db.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    db.execSQL("INSERT INTO items VALUES ('a')");
                    // WrappedException passes out of execute to the caller, where the row count is
                    // read again.
                    throw new LockableDatabase.WrappedException(new Exception("fails after the insert"));
                }
            });
            fail();
        } catch (LockableDatabase.WrappedException e) {
            // A count of zero shows that the insert did not survive the failed transaction.
            assertEquals(0, count(db));
        }
    }

    @Test
    public void unknownOrUnmountedStorageIsUnavailable() throws Exception {
        for (String providerId : new String[] { "NoSuchStorage", StorageManager.EXTERNAL }) {
            // External storage is marked removed before each attempt, so the external provider
            // cannot be used either.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            try {
                count(database(providerId));
                // The provider id is the failure message, naming the case that did not throw.
                fail(providerId);
            } catch (UnavailableStorageException expected) {
            }
        }
    }
}
