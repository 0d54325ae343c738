/*
 * Keeps a contacts folder's row in the account's local database in step with this object. open
 * reads the Folder row by remote name, or by folder id when no remote name is set, hands its
 * columns to updateFolderData and applyFolderFields, and creates the row and reopens when none
 * matches. delete opens the folder, removes its contacts through ContactsDbManager and then
 * deletes the Folder row within one database callback. Both open and delete refuse to run while
 * the database is null. The other overrides give the SQL and preference key the base class uses.
 */
package com.melletix.k9.mail.store.exchange;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Local folder that holds contacts.
 */
public class EasLocalContactsFolder extends AbstractLocalFolder {
    /**
     * Database of the account's local store; null when the constructor could not fetch it.
     */
    protected LockableDatabase database;

    /**
     * Prefix of the preference key
     */
    protected String prefKeyPrefix;

    public EasLocalContactsFolder(String name, String serverId,
                                  Account account) {
        super(name, serverId, account);
        try {
            // A MessagingException here is only printed, leaving database null; open and delete
            // then throw UnavailableStorageException.
            database = account.getLocalStore().getDatabase();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }

    public void saveContacts(List<Contact> contacts) throws UnavailableStorageException {
        // Only the database and the list go to ContactsDbManager; the account is not passed.
        ContactsDbManager.saveContacts(database, contacts);
    }

    @Override
    public LockableDatabase getDatabase() {
        return database;
    }

    ArrayList<Contact> getContacts() {
        // TODO
        return null;
    }

    @Override
    public void delete(final boolean recurse) throws MessagingException {
        // A null database is reported as UnavailableStorageException before any callback runs.
        if (database == null) {
            throw new UnavailableStorageException("Local store unavailable");
        }
        try {
            this.getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
                    try {
                        // Opening loads mFolderId from the Folder row, or creates the row, so the
                        // delete below binds a real id.
                        open(Folder.OpenMode.READ_ONLY);

                        // Remove all contacts from the contact table before removing the folder itself
                        List<Contact> contactList = getContacts();
                        // A null list skips the per-contact removal and goes straight to deleting
                        // the Folder row.
                        if (contactList != null) {
                            for (Contact contact : contactList) {
                                // Each contact is removed through ContactsDbManager on the same
                                // shared database.
                                ContactsDbManager.deleteContact(EasLocalContactsFolder.this.getDatabase(), contact);
                            }
                        }
                    } catch (MessagingException e) {
                        // The checked MessagingException cannot leave doDbWork directly, so it
                        // travels wrapped and the outer catch unwraps it.
                        throw new LockableDatabase.WrappedException(e);
                    }

                    // Binds the folder id as text, e.g. id 12 becomes "12".
                    db.execSQL(getDeleteQuery(), new Object[]{
                            Long.toString(mFolderId),
                    });

                    return null;
                }
            });
        } catch (LockableDatabase.WrappedException e) {
            // Each WrappedException created in this callback carries a MessagingException, so the
            // cast rethrows the original.
            throw (MessagingException) e.getCause();
        }
    }

    @Override
    public String getUpdateLastUidQuery() {
        // Highest uid among the Contact rows of one folder, with the folder id bound by the
        // caller.
        return "SELECT MAX(uid) FROM Contact WHERE FolderId=?";
    }

    @Override
    public String getDeleteQuery() {
        return "DELETE FROM Folder WHERE FolderId = ?";
    }

    @Override
    public String getExistsQuery() {
        // Existence is checked by remote_name rather than FolderId; the caller binds the remote
        // name.
        return "SELECT FolderId FROM Folder where Folder.remote_name = ?";
    }

    @Override
    protected SharedPreferences getPreferences() {
        return Preferences.getPreferences(K9.app).getSharedPreferences();
    }

    @Override
    protected String getUpdateFolderColumnQuery() {
        // %s is replaced by a column name, e.g. "status" yields UPDATE Folder SET status = ? WHERE
        // FolderId = ?, then the value and folder id are bound.
        return "UPDATE Folder SET %s = ? WHERE FolderId = ?";
    }

    @Override
    protected String getPrefId(String uid) {
        if (prefId == null) {
            // Built on the first call and cached: prefix "acct" with uid "3" gives "acct.3", and
            // every later call returns "acct.3" whatever uid it gets.
            prefId = prefKeyPrefix + "." + uid;
        }
        return prefId;
    }

    @Override
    public int getMessagesCountByFlag(Flag flag, boolean newState) {
        // Returns 0 for every flag and state.
        return 0;
    }

    @Override
    public void open(final Folder.OpenMode mode) throws MessagingException {
        // An open folder returns before the null-database check, so it never throws here.
        if (isOpen()) {
            return;
        }
        if (database == null) {
            throw new UnavailableStorageException("Local store unavailable");
        }

        try {
            this.database.execute(false,
                    new LockableDatabase.DbCallback<Void>() {
                        @Override
                        public Void doDbWork(SQLiteDatabase db)
                                throws LockableDatabase.WrappedException, UnavailableStorageException {
                            Cursor cursor = null;
                            try {
                                String sql;
                                // With a remote name set the row is found by remote_name;
                                // otherwise by the numeric mFolderId.
                                if (mRemoteName != null) {
                                    sql = "SELECT FolderId, name,  ParentFolderId,  last_updated,   unread_count,   visible_limit,  status,   push_state,  last_pushed,   flagged_count,   integrate,   top_group,   poll_class,   push_class,   display_class,   remote_name,   remote_folder_id,   remote_parent_folder_id,   folder_type,   _order FROM Folder " +
                                            "where Folder.remote_name = ?";

                                    cursor = db.rawQuery(sql, new String[]{mRemoteName});
                                } else {
                                    sql = "SELECT FolderId, name,  ParentFolderId,  last_updated,   unread_count,   visible_limit,  status,   push_state,  last_pushed,   flagged_count,   integrate,   top_group,   poll_class,   push_class,   display_class,   remote_name,   remote_folder_id,   remote_parent_folder_id,   folder_type,   _order FROM Folder " +
                                            "where Folder.FolderId = ?";
                                    cursor = db.rawQuery(sql, new String[]{Long.toString(mFolderId)});

                                }


                                // Only the first row is used; indexes follow the SELECT list, e.g.
                                // 1 is name, 15 remote_name, 18 folder_type and 19 _order.
                                if (cursor.moveToFirst()) {
                                    int folderId = cursor.getInt(0);
                                    // A row with FolderId 0 or below is found but neither applied
                                    // nor recreated.
                                    if (folderId > 0) {
                                        EasLocalContactsFolder.this.updateFolderData(cursor.getInt(0),
                                                cursor.getString(15),
                                                cursor.getString(1),
                                                cursor.getInt(4),
                                                cursor.getInt(5),
                                                cursor.getLong(3),
                                                cursor.getString(6),
                                                cursor.getString(7),
                                                cursor.getLong(8),
                                                cursor.getInt(9),
                                                cursor.getInt(10),
                                                cursor.getInt(11),
                                                cursor.getString(12),
                                                cursor.getString(13),
                                                cursor.getString(14),
                                                cursor.getLong(2),
                                                cursor.getInt(18),
                                                cursor.getInt(19)
                                        );
                                    }
                                } else {
                                    MLog.info(MLog.getTag(this), "Creating folder " + getName() + " with existing id " + mFolderId);
                                    // The following open reruns the lookup and relies on create
                                    // having inserted a row this query matches.
                                    EasLocalContactsFolder.this.create(Folder.FolderType.HOLDS_CONTACTS);
                                    open(mode);
                                }
                            } catch (MessagingException e) {
                                throw new LockableDatabase.WrappedException(e);
                            } finally {
                                // Closes the cursor whether the lookup succeeds, throws or
                                // recurses.
                                Utility.closeQuietly(cursor);
                            }
                            return null;
                        }
                    }
            );
        } catch (LockableDatabase.WrappedException e) {
            throw (MessagingException) e.getCause();
        }
    }

    public void updateFolderData(int id, String remoteName,
                           String name, int unreadCount, int visibleLimit,
                           long lastChecked, String status, String pushState,
                           long lastPush, int flaggedCount, int integrate, int topGroup,
                           String syncClassString, String pushClassString,
                           String displayClassString,
                           Long parentId, int type, int order)
            throws MessagingException {
        // Parent id and type are set here; the other columns go through applyFolderFields.
        mParentFolderId = parentId;
        mType = type;

        applyFolderFields(id, remoteName, name, unreadCount, visibleLimit,
                lastChecked, status, pushState, lastPush, flaggedCount, integrate, topGroup,
                syncClassString, pushClassString, displayClassString);
    }

    private void applyFolderFields(int id, String remoteName,
                                   String name, int unreadCount, int visibleLimit,
                                   final long lastChecked, final String status, String pushState,
                                   final long lastPush, int flaggedCount, int integrate, int topGroup,
                                   String syncClassString, String pushClassString, String displayClassString)
            throws MessagingException {
        mFolderId = id;
        mRemoteName = remoteName;
        this.mName = name;
        // A non-negative limit already in memory is kept; only a negative one takes the stored
        // visible_limit.
        if (this.mVisibleLimit < 0) {
            this.mVisibleLimit = visibleLimit;
        }


        mPushState = pushState;


        // run() is called directly, so the setters execute on the calling thread before the lines
        // below; their MessagingException is kept and thrown to the caller.
        final MessagingException[] failure = new MessagingException[1];
        new Runnable() {
            @Override
            public void run() {
                try {
                    setStatus(status);
                    setLastChecked(lastChecked);
                    setLastPush(lastPush);
                } catch (MessagingException e) {
                    failure[0] = e;
                }
            }
        }.run();
        // A failure in any setter skips the setters after it and is rethrown here, leaving the
        // top-group, integrate and class fields unchanged.
        if (failure[0] != null) {
            throw failure[0];
        }

        // Stored flags map 1 to true and any other value, such as 0 or 2, to false.
        mInTopGroup = topGroup == 1;
        mIntegrate = integrate == 1;

        mSyncClass = Folder.FolderClass.NO_CLASS;
        mDisplayClass = Folder.FolderClass.FIRST_CLASS;
        mPushClass = Folder.FolderClass.FIRST_CLASS;
        mSyncClass = Folder.FolderClass.FIRST_CLASS;
    }
}
