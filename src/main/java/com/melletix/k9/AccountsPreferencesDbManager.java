/*
 * Stores one AccountPreferences object per account uid in the PREFERENCES table. Each object is
 * Java-serialized, then passed through PasswordCipher before it is written. Every database step
 * runs inside a LockableDatabase.execute callback, and every call passes true as the first
 * argument. Reading goes from cursor to blob, then decryptPreferences, then ObjectInputStream;
 * writing reverses that with ObjectOutputStream, encryptPreferences and ContentValues.
 * savePreferences picks insert or update by first listing the existing uids, so the listing and
 * the write run as two separate execute calls.
 */
package com.melletix.k9;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.RuntimeCryptoException;

import pl.meldetro.smimelib.crypto.PasswordCipher;

// Stores serialized, encrypted account preferences in the PREFERENCES table, keyed by account uid.
public class AccountsPreferencesDbManager {
    static String uidColumn = "uid";
    static String preferencesColumn = "preferences";
    /**
     * Shared projection for both queries; columns are found by name through getColumnIndex, so
     * their order in this array does not matter.
     */
    static final String[] columns = new String[] { "id", uidColumn, preferencesColumn };

    /**
     * Returns each uid that has at least one row, each listed once; an empty table yields an empty
     * list rather than null.
     */
    public static List<String> getAccountUuids(LockableDatabase db) throws UnavailableStorageException {
        return db.execute(true, new LockableDatabase.DbCallback<List<String>>() {
            @Override
            public List<String> doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                return queryAccountUuids(db);
            }

            public List<String> queryAccountUuids(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                List<String> uuids = new ArrayList<>();
                final Cursor cursor = db.query("PREFERENCES", columns, null, null, null, null, null, null);
                try {
                    while (cursor.moveToNext()) {
                        String uid = cursor.getString(cursor.getColumnIndex(uidColumn));
                        // ArrayList.contains is a linear scan, so de-duplication grows
                        // quadratically with the row count; for rows a, b, a the result is [a, b].
                        if (!uuids.contains(uid)) {
                            uuids.add(uid);
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return uuids;
            }
        });
    }

    /**
     * Returns the decoded preferences for uid, or null when no row matches. It also returns null
     * when the blob is null, decryption fails or deserialization throws; those exceptions are
     * printed and swallowed, not propagated.
     */
    public static AccountPreferences getPreferences(LockableDatabase db, String uid) throws UnavailableStorageException {
        return db.execute(true, new LockableDatabase.DbCallback<AccountPreferences>() {
            @Override
            public AccountPreferences doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                return queryPreferences(db);
            }

            public AccountPreferences queryPreferences(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                AccountPreferences preferences = null;
                ByteArrayInputStream bais = null;

                Cursor cursor = db.query("PREFERENCES", columns, uidColumn + " = ?", new String[] { uid }, null, null, null);
                try {
                    // Only the first matching row is read; any further rows with the same uid are
                    // ignored.
                    if (cursor.moveToNext()) {
                        int preferenceColumnIndex = cursor.getColumnIndex(preferencesColumn);
                        byte[] bytes = cursor.getBlob(preferenceColumnIndex);
                        // If decryptPreferences returns null, the ByteArrayInputStream constructor
                        // throws NullPointerException, and the catch below turns that into a null
                        // result.
                        bais = new ByteArrayInputStream(decryptPreferences(bytes));
                        preferences = (AccountPreferences) new ObjectInputStream(bais).readObject();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (bais != null) {
                        try {
                            bais.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return preferences;
            }
        });
    }

    /**
     * Removes every row whose uid matches; SQLiteDatabase.delete on an absent uid just affects
     * zero rows and returns normally.
     */
    public static void deletePreferences(LockableDatabase db, final String uid) throws UnavailableStorageException {
        db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                return deleteRow(db);
            }

            public Void deleteRow(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                db.delete("PREFERENCES", uidColumn + " = ?", new String[] { uid });
                return null;
            }
        });
    }

    /**
     * Insert or update depends on whether any row exists for the uid. A row that exists but
     * fails to decode is overwritten by the update.
     */
    public static void savePreferences(LockableDatabase db, String uid, AccountPreferences accountPreferences) throws UnavailableStorageException {
        // Example: if the stored uids are [a, b], saving c takes the insert branch and saving a
        // takes the update branch.
        if (!getAccountUuids(db).contains(uid)) {
            insertPreferences(db, uid, accountPreferences);
        } else {
            updatePreferences(db, uid, accountPreferences);
        }
    }

    private static void insertPreferences(LockableDatabase db, final String uid, final AccountPreferences preferences) throws UnavailableStorageException {
        db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                return insertRow(db);
            }

            public Void insertRow(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    // Serialization happens before ContentValues is built, so a non-serializable
                    // preferences object fails here and nothing is inserted.
                    new ObjectOutputStream(baos).writeObject(preferences);

                    ContentValues cv = new ContentValues();
                    cv.put(uidColumn, uid);
                    // The stored blob is encrypt(serialize(preferences)), the exact inverse of the
                    // decrypt-then-deserialize order in getPreferences.
                    cv.put(preferencesColumn, encryptPreferences(baos.toByteArray()));

                    db.insert("PREFERENCES", null, cv);
                } catch (Exception e) {
                    // Serialization, encryption and database errors are all rethrown as
                    // UnavailableStorageException naming the uid. The read path instead answers
                    // null.
                    throw new UnavailableStorageException("Settings of " + uid + " not stored", e);
                } finally {
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        });
    }

    private static void updatePreferences(LockableDatabase db, final String uid, final AccountPreferences preferences) throws UnavailableStorageException {
        db.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                return updateRow(db);
            }

            public Void updateRow(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                ByteArrayOutputStream baos = null;
                try {
                    baos = new ByteArrayOutputStream();
                    new ObjectOutputStream(baos).writeObject(preferences);

                    ContentValues cv = new ContentValues();
                    cv.put(uidColumn, uid);
                    cv.put(preferencesColumn, encryptPreferences(baos.toByteArray()));

                    // Matches every row with this uid, so duplicate rows all receive the same new
                    // blob; the uid value written back is unchanged.
                    db.update("PREFERENCES", cv, uidColumn + " = ?", new String[]{ uid });
                } catch (Exception e) {
                    throw new UnavailableStorageException("Settings of " + uid + " not stored", e);
                } finally {
                    if (baos != null) {
                        try {
                            baos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Produces the blob format decryptPreferences reads, using the same password string on both
     * sides.
     */
    static byte[] encryptPreferences(byte[] preferences) {
        return PasswordCipher.encrypt(preferences, "PREFERENCES_KEY_PLACEHOLDER");
    }

    /**
     * Returns the plain bytes, or null when the input is null or PasswordCipher.decrypt throws a
     * RuntimeException. Only the crypto-caused failures checked below set the global flag; other
     * runtime errors return null without it.
     */
    static byte[] decryptPreferences(byte[] preferences) {
        try {
            if (preferences != null) {
                return PasswordCipher.decrypt(preferences, "PREFERENCES_KEY_PLACEHOLDER");
            }
        } catch (RuntimeException e) {
            // Decryption failed because of a crypto error: flag it globally
            if (e.getCause() instanceof CryptoException || e.getCause() instanceof RuntimeCryptoException) {
                K9.setDecryptionFailed(true);
            }
        }
        return null;
    }
}
