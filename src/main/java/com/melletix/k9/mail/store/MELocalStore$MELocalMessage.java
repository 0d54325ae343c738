/*
 * Specializes the local message so that erasing content and destroying the record also remove its
 * part rows and attachment files, using MELocalFolder's removal methods. Both operations run
 * inside a database callback executed with true. Each one wraps MessagingException in
 * LockableDatabase.WrappedException and unwraps it after execute returns.
 */
package com.melletix.k9.mail.store;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.MessagingException;

/**
 * Customized {@link LocalStore.LocalMessage}.
 *
 */
public class MELocalStore$MELocalMessage extends LocalStore.LocalMessage {

    /**
     * Typed as MELocalStore so the callbacks can use its database and its getFolder override.
     */
    final MELocalStore store;

    public MELocalStore$MELocalMessage(final MELocalStore store, final String uid, final LocalStore.LocalMessageFolder folder) {
        super(store, uid, folder);
        this.store = store;
    }

    @Override
    protected void eraseContent() throws MessagingException {
        try {
            this.store.database.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                    // The message row is kept but marked deleted = 1, and its subject, date,
                    // address lists and preview are set to NULL. Parts and headers are removed
                    // afterwards.
                    db.execSQL("UPDATE messages SET deleted = 1," + "subject = NULL, " + "sender_list = NULL, " + "date = NULL, " + "to_list = NULL, " + "cc_list = NULL, " + "bcc_list = NULL, " + "preview = NULL, " + "reply_to_list = NULL " + "WHERE id = ?", new Object[]{Long.valueOf(MELocalStore$MELocalMessage.this.databaseId)});
                    try {
                        final java.lang.String _name = MELocalStore$MELocalMessage.this.folder.getName();
                        // The folder is looked up again by name through MELocalStore.getFolder,
                        // which always yields an MELocalFolder. That keeps the following cast
                        // valid, and the field is replaced with that instance.
                        MELocalStore$MELocalMessage.this.folder = store.getFolder(_name);
                        ((MELocalStore$MELocalFolder) MELocalStore$MELocalMessage.this.folder).deleteAttachmentsByMessageId(MELocalStore$MELocalMessage.this.databaseId);
                    } catch (final MessagingException e) {
                        throw new LockableDatabase.WrappedException(e);
                    }
                    return null;
                }
            });
        } catch (final LockableDatabase.WrappedException e) {
            throw (MessagingException) e.getCause();
        }
        ((MELocalStore$MELocalFolder) this.folder).deleteHeaders(this.databaseId);
    }

    @Override
    public void destroyRecord() throws MessagingException {
        try {
            this.store.database.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                    try {
                        // X_DESTROYED is set first, then the part files and rows are removed, and
                        // the message row is deleted last, all within one callback.
                        MELocalStore$MELocalMessage.this.setFlag(Flag.X_DESTROYED, true);
                        ((MELocalStore$MELocalFolder) MELocalStore$MELocalMessage.this.folder).deleteAttachments(MELocalStore$MELocalMessage.this.databaseId);
                        db.execSQL("DELETE FROM messages WHERE id = ?", new Object[]{Long.valueOf(MELocalStore$MELocalMessage.this.databaseId)});
                    } catch (final MessagingException e) {
                        throw new LockableDatabase.WrappedException(e);
                    }
                    return null;
                }
            });
        } catch (final LockableDatabase.WrappedException e) {
            throw (MessagingException) e.getCause();
        }
    }
}
