package com.melletix.k9.mail.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An SQLite database kept on a storage of {@link StorageManager}. Work on it goes through
 * {@link #execute}; while it runs, the database can't be closed, moved or deleted. When the
 * storage is missing or not mounted, execute throws {@link UnavailableStorageException}.
 */
public class LockableDatabase {

    /** Work done on the open database. */
    public interface DbCallback<T> {
        T doDbWork(SQLiteDatabase db) throws WrappedException, UnavailableStorageException;
    }

    /** Carries a checked exception out of a {@link DbCallback}; its cause is the exception. */
    public static class WrappedException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public WrappedException(Exception cause) {
            super(cause);
        }
    }

    /** Brings a database's tables to the current version. */
    public interface SchemaDefinition {
        void upgradeDatabase(SQLiteDatabase db);
    }

    private final Context context;
    private final String uUid;
    private final SchemaDefinition schemaDefinition;
    private String storageProviderId;
    private SQLiteDatabase mDb;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public LockableDatabase(Context context, String uUid, SchemaDefinition schemaDefinition) {
        this.context = context;
        this.uUid = uUid;
        this.schemaDefinition = schemaDefinition;
        this.storageProviderId = StorageManager.getInstance(context).getDefaultProviderId();
    }

    public String getStorageProviderId() {
        return storageProviderId;
    }

    public void setStorageProviderId(String storageProviderId) {
        this.storageProviderId = storageProviderId;
    }

    /**
     * Runs the callback on the open database, in a transaction when asked; the transaction is
     * committed only when the callback returns normally.
     */
    public <T> T execute(boolean transactional, DbCallback<T> callback) throws UnavailableStorageException {
        lock.readLock().lock();
        try {
            SQLiteDatabase db = openIfNeeded();
            if (transactional) {
                db.beginTransaction();
            }
            try {
                T result = callback.doDbWork(db);
                if (transactional) {
                    db.setTransactionSuccessful();
                }
                return result;
            } finally {
                if (transactional) {
                    db.endTransaction();
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    private SQLiteDatabase openIfNeeded() throws UnavailableStorageException {
        synchronized (this) {
            if (mDb == null || !mDb.isOpen()) {
                open();
            }
            return mDb;
        }
    }

    /**
     * Opens the database file on its storage, making it, its tables and the directory of its
     * attachment files when missing.
     */
    public synchronized void open() throws UnavailableStorageException {
        StorageManager storageManager = StorageManager.getInstance(context);
        File databaseFile = storageManager.getDatabase(uUid, storageProviderId);
        if (databaseFile == null || !storageManager.isReady(storageProviderId)) {
            throw new UnavailableStorageException("Storage not available: " + storageProviderId);
        }
        File parent = databaseFile.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new UnavailableStorageException("Unable to create the database directory " + parent);
        }
        storageManager.getAttachmentDirectory(uUid, storageProviderId).mkdirs();
        try {
            mDb = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        } catch (SQLiteException e) {
            throw new UnavailableStorageException("Unable to open " + databaseFile, e);
        }
        try {
            schemaDefinition.upgradeDatabase(mDb);
        } catch (RuntimeException e) {
            mDb.close();
            mDb = null;
            throw e;
        }
    }

    /** Closes the database; the next execute opens it again. */
    public void close() {
        lock.writeLock().lock();
        try {
            synchronized (this) {
                if (mDb != null) {
                    mDb.close();
                    mDb = null;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /** Closes the database and removes its file and its attachment files. */
    public void delete() throws UnavailableStorageException {
        lock.writeLock().lock();
        try {
            close();
            StorageManager storageManager = StorageManager.getInstance(context);
            File databaseFile = storageManager.getDatabase(uUid, storageProviderId);
            if (databaseFile == null || !storageManager.isReady(storageProviderId)) {
                throw new UnavailableStorageException("Storage not available: " + storageProviderId);
            }
            File attachments = storageManager.getAttachmentDirectory(uUid, storageProviderId);
            File[] files = attachments.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            attachments.delete();
            SQLiteDatabase.deleteDatabase(databaseFile);
        } finally {
            lock.writeLock().unlock();
        }
    }
}
