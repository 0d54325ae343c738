/*
 * Holds one Email row of an Exchange local store as a message. loadFromCursor fills the fields
 * from a row in a fixed column order, 0 to 15. setFlag and destroyRecord write changes back
 * through the local store's LockableDatabase, and ensureParsed loads the body from stored parts
 * only when it is asked for. id and databaseId both hold the row's EmailId, which keys every
 * statement.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.mail.store.LockableDatabase;

import java.util.Date;

/**
 * A message of an Exchange account's local store: one row of its Email table, read with
 * EasLocalMessageStore.GET_MESSAGES_COLS; the body is loaded from its parts when needed.
 */
public class EasLocalMessage extends LocalStore.LocalMessage {

    /** The row's EmailId. */
    public long id;
    private String preview;
    private int attachmentCount;

    /** A search across folders gives no folder: the row's own is taken when it is read. */
    public EasLocalMessage(String uid, AbstractLocalMessageFolder folder) throws MessagingException {
        // With no folder, the super constructor gets no local store. loadFromCursor then sets
        // localStore and finds the folder from column 14.
        super(folder != null ? folder.getAccount().getLocalStore() : null, uid, folder);
    }

    public void loadFromCursor(Cursor cursor, Account account) throws MessagingException {
        setSubject(cursor.getString(0));
        Address[] from = Address.unpack(cursor.getString(1));
        // Only the first packed sender is kept. An empty column leaves from unset.
        if (from.length > 0) {
            setFrom(from[0]);
        }
        setSentDate(new Date(cursor.getLong(2)));
        mUid = cursor.getString(3);
        String flags = cursor.getString(4);
        // The column holds names joined by joinFlags, so "SEEN,FLAGGED" adds SEEN and FLAGGED.
        // Names are added to the flags already held, and a null or empty column adds none.
        if (flags != null && flags.length() > 0) {
            for (String flag : flags.split(",")) {
                try {
                    mFlags.add(Flag.valueOf(flag));
                } catch (IllegalArgumentException e) {
                    // a flag this version does not know
                }
            }
        }
        id = cursor.getLong(5);
        databaseId = id;
        setRecipients(RecipientType.TO, Address.unpack(cursor.getString(6)));
        setRecipients(RecipientType.CC, Address.unpack(cursor.getString(7)));
        setRecipients(RecipientType.BCC, Address.unpack(cursor.getString(8)));
        setReplyTo(Address.unpack(cursor.getString(9)));
        attachmentCount = cursor.getInt(10);
        setAttachmentInSignedPartCount(cursor.getInt(11));
        // A NULL column gives a null internal date rather than the epoch.
        mInternalDate = cursor.isNull(12) ? null : new Date(cursor.getLong(12));
        if (!cursor.isNull(13)) {
            setMessageId(cursor.getString(13));
        }
        preview = cursor.getString(15);
        if (folder == null) {
            localStore = account.getLocalStore();
            // Each local folder's id is compared with column 14. If none matches, folder stays
            // null.
            for (Folder rowFolder : localStore.getPersonalNamespaces(false)) {
                if (((AbstractLocalMessageFolder) rowFolder).getId() == cursor.getLong(14)) {
                    folder = (AbstractLocalMessageFolder) rowFolder;
                    setFolder(folder);
                }
            }
        }
    }

    public void populateFromCursor(Cursor cursor, Account account) throws MessagingException {
        loadFromCursor(cursor, account);
    }

    @Override
    public String getPreview() {
        return preview;
    }

    @Override
    public int getAttachmentCount() {
        return attachmentCount;
    }

    /** Stores the flags in the Email row, which a deleted message keeps marked until the server took it. */
    @Override
    public void setFlag(Flag flag, boolean set) throws MessagingException {
        if (set) {
            mFlags.add(flag);
        } else {
            mFlags.remove(flag);
        }
        // Built before the callback runs. deleted is 1 while DELETED is set and 0 otherwise, e.g.
        // setFlag(DELETED, true) stores deleted = 1.
        final Object[] args = {AbstractLocalMessageFolder.joinFlags(getFlags()), isFlagSet(Flag.DELETED) ? 1 : 0, id};
        localStore.getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // The in-memory flags have already changed, so a failed update leaves them out of
                // step with the row.
                db.execSQL("UPDATE Email SET flags = ?, deleted = ? WHERE EmailId = ?", args);
                return null;
            }
        });
    }

    /** Removes the Email row with its parts and headers. */
    @Override
    public void destroyRecord() throws MessagingException {
        // Headers and parts are removed before the Email row, each in its own non-transactional
        // execute. The cast throws ClassCastException unless folder is an EasLocalMessageFolder.
        folder.deleteHeaders(id);
        ((EasLocalMessageFolder) folder).deletePartsForMessage(id);
        localStore.getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                db.execSQL("DELETE FROM Email WHERE EmailId = ?", new Object[] {id});
                return null;
            }
        });
    }

    /** Loads the body from the stored parts if the message has none yet. */
    public void ensureParsed() throws MessagingException {
        // An id of 0 means no row was loaded, so there are no parts to read.
        if (getBody() != null || id == 0) {
            return;
        }
        BodyPart part = localStore.getDatabase().execute(false, new LockableDatabase.DbCallback<BodyPart>() {
            @Override
            public BodyPart doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                try {
                    // The checked MessagingException is wrapped to leave the DbCallback and
                    // reaches the caller as an unchecked WrappedException.
                    return localStore.gainPartDataAccess().loadPart(db, id);
                } catch (MessagingException e) {
                    throw new LockableDatabase.WrappedException(e);
                }
            }
        });
        // With no stored part, the message stays without a body. Otherwise Content-Type is set
        // from the part before its body is attached.
        if (part != null) {
            setHeader("Content-Type", part.getContentType());
            setBody(part.getBody());
        }
    }
}
