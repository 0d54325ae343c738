/*
 * Extends the local store so that the folders it returns are MELocalFolder instances and its
 * schema comes from MEStoreSchemaDefinition. Clearing the store also deletes attachment files that
 * no parts row refers to. The store adds and reads attachment_provider rows and checks whether
 * every leaf part of a message has its content stored locally. Each database step runs in a
 * callback passed to database.execute.
 */
package com.melletix.k9.mail.store;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.schema.MEStoreSchemaDefinition;
import com.melletix.k9.mail.store.schema.StoreSchemaDefinition;

import java.io.File;

/**
 * Customizations for K-9 {@link LocalStore}.
 */
public class MELocalStore extends LocalStore {

    public MELocalStore(final Account nAccount, final Application nApplication) throws MessagingException {
        super(nAccount, nApplication);
    }

    @Override
    public AbstractLocalMessageFolder getFolder(final String name) {

        try {
            // Looks up a personal-namespace folder by name, ignoring case, so "inbox" matches
            // "INBOX". If nothing matches or the listing fails, a new MELocalFolder for the name
            // is returned. Each listed folder is cast, so the namespaces must hold MELocalFolder
            // instances.
            for (final Folder personalFolder : this.getPersonalNamespaces(true)) {
                final MELocalStore$MELocalFolder folder = (MELocalStore$MELocalFolder) personalFolder;
                if (folder.getName().equalsIgnoreCase(name)) {
                    return folder;
                }
            }
        } catch (MessagingException e) {
            // A listing failure is only printed, and the method falls through to creating a new
            // folder.
            e.printStackTrace();
        }
        return new MELocalStore$MELocalFolder(this, name);
    }

    @Override
    public AbstractLocalMessageFolder getFolder(String name, String serverId) {
        // Always builds a new folder object; no namespace lookup is done when a server ID is
        // given.
        return new MELocalStore$MELocalFolder(this, name, serverId);
    }

    @Override
    protected StoreSchemaDefinition getStoreSchemaDefinition(final Account account) {
        return new MEStoreSchemaDefinition(account);
    }

    /** {@inheritDoc} */
    @Override
    public void clear() throws MessagingException {
        super.clear();
        // Pruning runs after the superclass clear, so it checks files against the parts rows that
        // remain once clearing is done.
        this.pruneOrphanFiles();
    }

    /**
     * Prunes files which are not referenced by table "parts".
     *
     * @throws MessagingException If database access or file system access fails.
     */
    protected void pruneOrphanFiles() throws MessagingException {
        this.database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException {
                // Attachment files are named by part row ID, so each file name is looked up as
                // parts.id. For example, file "17" is deleted when no parts row has id 17.
                for (final File file : StorageManager.getInstance(MELocalStore.this.mApplication).getAttachmentDirectory(MELocalStore.this.uUid, MELocalStore.this.database.getStorageProviderId()).listFiles()) {
                    if (file.exists()) {
                        Cursor cursor = null;
                        final boolean fileIsRefferencedInDB;
                        try {
                            cursor = db.query("parts", new String[]{"id"}, "id = ?", new String[]{file.getName()}, null, null, null);
                            fileIsRefferencedInDB = cursor.moveToNext();
                        } finally {
                            Utility.closeQuietly(cursor);
                        }
                        if (!fileIsRefferencedInDB) {
                            if (!file.delete()) {
                                // If immediate deletion fails, the file is scheduled for deletion
                                // when the JVM exits.
                                file.deleteOnExit();
                            }
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Stores attachment information in the database.
     *
     * @param path
     *         The file name of the attachment which is already stored on the file system.
     * @param mimeType
     *         The mime type of the attachment.
     * @param name
     *         The user visible file name of the attachment.
     * @param size
     *         The size of the attachment in bytes.
     *
     * @return The row ID of the inserted attachment record.
     *
     * @throws UnavailableStorageException
     *         If the attachment info could not be stored because a temporarily unavailable storage cannot be written.
     */
    public long storeAttachmentInfo(final String path, final String mimeType, final String name, final long size) throws UnavailableStorageException {

        // The "path" argument is the nullColumnHack of SQLiteDatabase.insert. The returned row ID,
        // or -1 if the insert fails, is unboxed and returned as the attachment ID.
        return this.database.execute(true, new LockableDatabase.DbCallback<Long>() {
            @Override
            public Long doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                final ContentValues cv = new ContentValues();
                cv.put("path", path);
                cv.put("mime", mimeType);
                cv.put("name", name);
                cv.put("size", Long.valueOf(size));
                return db.insert("attachment_provider", "path", cv);
            }
        }).longValue();
    }

    /** {@inheritDoc} */
    @Override
    public LocalStore.AttachmentInfo getAttachmentInfo(final String attachmentId) throws UnavailableStorageException {
        // Returns null when no attachment_provider row has this ID. Otherwise the path, mime, name
        // and size columns fill a new AttachmentInfo, with size read through getInt.
        return this.database.execute(true, new LockableDatabase.DbCallback<LocalStore.AttachmentInfo>() {
            @Override
            public LocalStore.AttachmentInfo doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                Cursor cursor = null;
                try {
                    cursor = db.query("attachment_provider", new String[]{"path", "mime", "name", "size"}, "id = ?", new String[]{attachmentId}, null, null, null);
                    if (!cursor.moveToFirst()) {
                        return null;
                    }
                    final LocalStore.AttachmentInfo info = new LocalStore.AttachmentInfo();
                    info.path = cursor.getString(0);
                    info.mimeType = cursor.getString(1);
                    info.name = cursor.getString(2);
                    info.size = cursor.getInt(3);
                    return info;
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkAllPartsAvailable(final IMessage message) throws MessagingException {
        try {
            return this.database.execute(false, new LockableDatabase.DbCallback<Boolean>() {
                @Override
                public Boolean doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                    // The message must be a LocalStore.LocalMessage. Its row ID is bound twice:
                    // once for the outer query and once for the subquery.
                    final String messageId = Long.toString(((LocalStore.LocalMessage) message).getId());

                    // Lists the leaf parts of the message whose content is not stored locally
                    final String allPartsQuery =
                            "SELECT id " +
                            "FROM parts " +
                            "WHERE message_id = ? " +
                                    "AND id NOT IN (SELECT parent_part_id " +
                                                   "FROM parts " +
                                                   "WHERE message_id = ?) " +
                                    "AND content_uri IS NULL " +
                                    "AND small_content IS NULL " +
                                    "AND parent_part_id != -1";

                    final Cursor allPartsCursor = db.rawQuery(allPartsQuery, new String[] {messageId, messageId});
                    try {
                        // An empty result means no leaf part lacks content, so the method returns
                        // true. For example, a message stored only as a root part returns true,
                        // because the root row (parent_part_id -1) is excluded.
                        if (allPartsCursor.getCount() == 0) {
                            return true;
                        }
                    } finally {
                        allPartsCursor.close();
                    }
                    return false;
                }
            }).booleanValue();

        } catch (final LockableDatabase.WrappedException e) {
            // Only a wrapped MessagingException is expected as the cause here, and the cast
            // rethrows it in its original type.
            throw (MessagingException) e.getCause();
        }
    }
}
