/*
 * Specializes the local message folder so that message lookup, body fetching, part saving and
 * attachment removal go through the store's database and its partDataAccess helper. Database work
 * runs inside callbacks passed to store.database.execute. Where a callback can raise
 * MessagingException, it wraps it in LockableDatabase.WrappedException, and the calling method
 * unwraps it back into a MessagingException. Removal by UID finds the matching message row IDs and
 * hands each one to the removal by ID. Removal by ID deletes each part's file from the attachment
 * directory and then deletes the part rows. Lookup, fetch and both removals open the folder
 * READ_WRITE before touching the database.
 */
package com.melletix.k9.mail.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.FetchProfile.Item;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Customizations for {@link LocalStore.LocalMessageFolder}.
 *
 */
public class MELocalStore$MELocalFolder extends LocalStore.LocalMessageFolder {

    /**
     * Kept as the MELocalStore subtype so the callbacks can reach its database, partDataAccess,
     * mApplication and uUid. Each constructor sets it to the same store it passes to the
     * superclass.
     */
    final MELocalStore store;

    public MELocalStore$MELocalFolder(MELocalStore localStore, long folderId) {
        super(localStore, folderId);
        this.store = localStore;
    }

    public MELocalStore$MELocalFolder(MELocalStore localStore, String name) {
        super(localStore, name);
        this.store = localStore;
    }

    public MELocalStore$MELocalFolder(MELocalStore localStore, String name, String serverId) {
        super(localStore, name, serverId);
        this.store = localStore;
    }


    @Override
    public int getVisibleLimit() throws MessagingException {
        // Accounts that support EAS get no visible limit (Integer.MAX_VALUE). All other accounts
        // keep the superclass limit.
        return this.mAccount.supportsEas() ? Integer.MAX_VALUE : super.getVisibleLimit();
    }

    @Override
    public void deleteAttachments(final long messageId) throws MessagingException {
        // The long overload skips the UID lookup and removes attachments directly by message row
        // ID.
        deleteAttachmentsByMessageId(messageId);
    }

    @Override
    protected void deleteAttachments(final String uid) throws MessagingException {
        deleteAttachmentsByUid(uid);
    }

    @Override
    public IMessage getMessage(final String uid) throws MessagingException {
        // Returns the message with this UID in this folder, or null when no row matches. A
        // matching row is read into a new MELocalMessage through populateFromCursor.
        try {
            return this.store.database.execute(false, new LockableDatabase.DbCallback<MELocalStore$MELocalMessage>() {
                @Override
                public MELocalStore$MELocalMessage doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                    try {
                        MELocalStore$MELocalFolder.this.open(Folder.OpenMode.READ_WRITE);
                        final MELocalStore$MELocalMessage message = new MELocalStore$MELocalMessage(MELocalStore$MELocalFolder.this.store, uid, MELocalStore$MELocalFolder.this);
                        Cursor cursor = null;
                        try {
                            // The folder row ID limits the match to this folder, so the same UID
                            // stored in another folder is not returned. GET_MESSAGES_COLS is
                            // joined directly before "FROM", so it must end in whitespace for the
                            // SQL to parse.
                            cursor = db.rawQuery("SELECT " + LocalStore.GET_MESSAGES_COLS + "FROM messages " + "WHERE uid = ? AND folder_id = ?", new String[]{message.getUid(), Long.toString(MELocalStore$MELocalFolder.this.mFolderId)});
                            if (!cursor.moveToNext()) {
                                return null;
                            }

                            message.populateFromCursor(cursor);

                            return message;
                        } finally {
                            Utility.closeQuietly(cursor);
                        }
                    } catch (final MessagingException e) {
                        // doDbWork cannot throw the checked MessagingException directly, so it is
                        // wrapped here and unwrapped by the outer catch.
                        throw new LockableDatabase.WrappedException(e);
                    }
                }
            });
        } catch (final LockableDatabase.WrappedException e) {
            // This callback wraps only MessagingException, so the cast gives back the exception
            // that was raised inside it.
            throw (MessagingException) e.getCause();
        }
    }

    /**
     * Delete attachments for given message UID.
     *
     * @param uid The message UID.
     *
     * @see #deleteAttachments(long)
     */
    private void deleteAttachmentsByUid(final String uid) throws MessagingException {
        this.open(Folder.OpenMode.READ_WRITE);
        try {
            this.store.database.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {

                    Cursor messagesCursor = null;
                    try {
                        // Every matching row is handled, although the folder and UID pair normally
                        // yields one. If no row matches, nothing is deleted.
                        messagesCursor = db.query("messages", new String[]{"id"}, "folder_id = ? AND uid = ?", new String[]{Long.toString(MELocalStore$MELocalFolder.this.mFolderId), uid}, null, null, null);
                        while (messagesCursor.moveToNext()) {
                            final long messageId = messagesCursor.getLong(0);
                            // Each ID goes through the removal by ID, which runs its own database
                            // callback and opens the folder again.
                            MELocalStore$MELocalFolder.this.deleteAttachmentsByMessageId(messageId);
                        }
                    } catch (final MessagingException e) {
                        throw new LockableDatabase.WrappedException(e);
                    } finally {
                        Utility.closeQuietly(messagesCursor);
                    }

                    return null;
                }
            });

        } catch (final LockableDatabase.WrappedException e) {
            throw (MessagingException) e.getCause();
        }
    }

    /**
     * Delete attachments for given message ID. This is an optimized version of
     * {@link #deleteAttachments(String)} that does not have to find out the
     * message ID.
     *
     * @param messageId The message ID.
     *
     * @throws MessagingException If an error occurs.
     */
    void deleteAttachmentsByMessageId(final long messageId) throws MessagingException {
        this.open(Folder.OpenMode.READ_WRITE);
        this.store.database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                Cursor attachmentsCursor = null;

                try {

                    // Part row IDs double as attachment file names. For example, part 42 is stored
                    // as file "42" in the account's attachment directory for the database's
                    // current storage provider.
                    attachmentsCursor = db.query("parts", new String[]{"id"}, "message_id = ?", new String[]{Long.toString(messageId)}, null, null, null);

                    final MELocalStore localStore = MELocalStore$MELocalFolder.this.store;
                    final File attachmentDirectory = StorageManager.getInstance(localStore.mApplication).getAttachmentDirectory(localStore.uUid, localStore.database.getStorageProviderId());
                    while (attachmentsCursor.moveToNext()) {
                        final long partId = attachmentsCursor.getLong(0);
                        try {
                            final File file = new File(attachmentDirectory, Long.toString(partId));
                            // Missing files are skipped, and the boolean returned by delete() is
                            // not checked.
                            if (file.exists()) {
                                file.delete();
                            }
                        } catch (final Exception e) {
                            // a file that cannot be deleted is skipped
                        }
                    }

                    // The part rows are deleted only after the file loop, so the cursor still
                    // lists their IDs while the files are removed. This step runs even if some
                    // files stay on disk.
                    db.execSQL("DELETE FROM parts WHERE message_id = ?", new Object[]{messageId});

                } finally {
                    if (attachmentsCursor != null) {
                        attachmentsCursor.close();
                    }

                }
                return null;
            }
        });
    }

    @Override
    public void fetch(final IMessage[] messages, final FetchProfile profile, final MessageRetrievalListener listener) throws MessagingException {
        try {
            this.store.database.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException {
                    try {
                        MELocalStore$MELocalFolder.this.open(Folder.OpenMode.READ_WRITE);
                        // Only the BODY item is handled. Each message must be a
                        // LocalStore.LocalMessage, and its Content-Type header is replaced with
                        // the loaded part's type.
                        if (profile.contains(FetchProfile.Item.BODY)) {
                            for (final IMessage message : messages) {
                                final LocalStore.LocalMessage localMessage = (LocalStore.LocalMessage) message;
                                // loadPart builds the stored part from the message's databaseId,
                                // using the same db handle as this callback. The part's content
                                // type and body then replace the message's own.
                                final Part part = MELocalStore$MELocalFolder.this.store.partDataAccess.loadPart(db, localMessage.databaseId);
                                localMessage.setHeader("Content-Type", part.getContentType());
                                localMessage.setBody(part.getBody());
                            }
                        }
                        return null;
                    } catch (final MessagingException e) {
                        throw new LockableDatabase.WrappedException(e);
                    }
                }
            });
        } catch (final LockableDatabase.WrappedException e) {
            throw (MessagingException) e.getCause();
        }
    }

    @Override
    protected void saveAttachment(final long messageId, final Part attachment, final boolean saveAsNew) throws IOException, MessagingException {
    }

    @Override
    protected void savePartsME(final boolean saveAsNew, final ArrayList<Part> viewables, final long messageId, final IMessage message) throws IOException, MessagingException {
        // Hands the saving of the whole message's parts to partDataAccess, along with the store's
        // database and the message row ID. saveAsNew is passed on unchanged.
        this.store.partDataAccess.saveParts(this.store.database, message, messageId, saveAsNew);
    }
}
