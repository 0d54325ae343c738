package com.melletix.k9.mail.store;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;

import java.util.Date;

/**
 * A folder kept in an account's local store database. Subclasses give the SQL of their table
 * (its name lookup, delete, column update and last uid) and open the folder row; the folder's
 * classes and order are kept in the shared preferences under {@link #getPrefId(String)}.
 * Folders that hold no messages (calendar, contacts, notes, tasks) list no messages here.
 */
public abstract class AbstractLocalFolder extends Folder {

    /** The display settings of a folder as they are stored. */
    public static class PreferencesHolder {
        public FolderClass displayClass = FolderClass.NO_CLASS;
        public FolderClass pollClass = FolderClass.NO_CLASS;
        public FolderClass pushClass = FolderClass.NO_CLASS;
        public boolean inTopGroup = false;
        public boolean integrate = false;
        public int order = 0;
    }

    public long mFolderId = -1;
    public String mName;
    public String mRemoteName;
    protected int mUnreadMessageCount = -1;
    protected int mFlaggedMessageCount = -1;
    protected int mVisibleLimit = -1;
    protected String mPushState;
    protected boolean mInTopGroup = false;
    protected boolean mIntegrate = false;
    protected FolderClass mDisplayClass = FolderClass.NO_CLASS;
    protected FolderClass mSyncClass = FolderClass.NO_CLASS;
    protected FolderClass mPushClass = FolderClass.NO_CLASS;
    protected Long mParentFolderId;
    protected int mType;
    protected int mOrder;
    protected String mLastUid;
    protected String prefId;

    protected AbstractLocalFolder(String name, String remoteName, Account account) {
        super(account);
        mName = name;
        mRemoteName = remoteName;
    }

    public abstract LockableDatabase getDatabase();

    /** Selects the folder id of the row with the name given as argument. */
    public abstract String getExistsQuery();

    /** Deletes the row with the folder id given as argument. */
    public abstract String getDeleteQuery();

    /** Selects the highest uid of the folder with the id given as argument. */
    public abstract String getUpdateLastUidQuery();

    /** Sets a column, named by %s, of the row with the folder id given as second argument. */
    protected abstract String getUpdateFolderColumnQuery();

    /** The prefix of the folder's keys in the shared preferences. */
    protected abstract String getPrefId(String name);

    protected abstract SharedPreferences getPreferences();

    public long getId() {
        return mFolderId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getRemoteName() {
        return mRemoteName;
    }

    @Override
    public boolean isOpen() {
        return mFolderId != -1;
    }

    /** The database needs no closing; the folder row stays known. */
    @Override
    public void close() {
    }

    @Override
    public OpenMode getMode() {
        return OpenMode.READ_WRITE;
    }

    @Override
    public boolean exists() throws MessagingException {
        return getDatabase().execute(false, new LockableDatabase.DbCallback<Boolean>() {
            @Override
            public Boolean doDbWork(SQLiteDatabase db) {
                Cursor cursor = db.rawQuery(getExistsQuery(), new String[] { mName });
                try {
                    return cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }
        });
    }

    /**
     * Folders of other items are made by their store when it syncs the folder list, so here the
     * answer is whether the folder is there.
     */
    @Override
    public boolean create(FolderType type) throws MessagingException {
        return exists();
    }

    @Override
    public void delete(boolean recurse) throws MessagingException {
        open(OpenMode.READ_WRITE);
        getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                db.execSQL(getDeleteQuery(), new Object[] { mFolderId });
                return null;
            }
        });
    }

    /** Reads the highest uid of the folder's items. */
    public void updateLastUid() throws MessagingException {
        open(OpenMode.READ_WRITE);
        mLastUid = getDatabase().execute(false, new LockableDatabase.DbCallback<String>() {
            @Override
            public String doDbWork(SQLiteDatabase db) {
                Cursor cursor = db.rawQuery(getUpdateLastUidQuery(), new String[] { Long.toString(mFolderId) });
                try {
                    return cursor.moveToFirst() ? cursor.getString(0) : null;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public String getLastUid() {
        return mLastUid;
    }

    /** Writes one column of the folder row. */
    protected void updateFolderColumn(final String column, final Object value) throws MessagingException {
        open(OpenMode.READ_WRITE);
        getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                db.execSQL(String.format(getUpdateFolderColumnQuery(), column), new Object[] { value, mFolderId });
                return null;
            }
        });
    }

    public int getVisibleLimit() throws MessagingException {
        open(OpenMode.READ_WRITE);
        return mVisibleLimit;
    }

    public void setVisibleLimit(int visibleLimit) throws MessagingException {
        mVisibleLimit = visibleLimit;
        updateFolderColumn("visible_limit", visibleLimit);
    }

    public void setUnreadMessageCount(int unreadMessageCount) throws MessagingException {
        mUnreadMessageCount = Math.max(0, unreadMessageCount);
        updateFolderColumn("unread_count", mUnreadMessageCount);
    }

    public void setFlaggedMessageCount(int flaggedMessageCount) throws MessagingException {
        mFlaggedMessageCount = Math.max(0, flaggedMessageCount);
        updateFolderColumn("flagged_count", mFlaggedMessageCount);
    }

    @Override
    public String getPushState() {
        return mPushState;
    }

    @Override
    public void setPushState(String pushState) throws MessagingException {
        mPushState = pushState;
        updateFolderColumn("push_state", pushState);
    }

    @Override
    public void setLastChecked(long lastChecked) throws MessagingException {
        super.setLastChecked(lastChecked);
        updateFolderColumn("last_updated", lastChecked);
    }

    @Override
    public void setStatus(String status) throws MessagingException {
        super.setStatus(status);
        updateFolderColumn("status", status);
    }

    @Override
    public FolderClass getDisplayClass() {
        return mDisplayClass;
    }

    @Override
    public FolderClass getPushClass() {
        return mPushClass;
    }

    public FolderClass getSyncClass() {
        return mSyncClass;
    }

    public boolean isInTopGroup() {
        return mInTopGroup;
    }

    public boolean isIntegrate() {
        return mIntegrate;
    }

    public PreferencesHolder createPreferencesHolder() {
        return new PreferencesHolder();
    }

    /**
     * Takes the stored settings of the folder of this name into the holder; settings never
     * stored keep the holder's values.
     */
    public void refresh(String name, PreferencesHolder prefHolder) {
        SharedPreferences preferences = getPreferences();
        String id = getPrefId(name);
        prefHolder.displayClass = FolderClass.valueOf(preferences.getString(id + ".displayMode", prefHolder.displayClass.name()));
        prefHolder.pollClass = FolderClass.valueOf(preferences.getString(id + ".syncMode", prefHolder.pollClass.name()));
        prefHolder.pushClass = FolderClass.valueOf(preferences.getString(id + ".pushMode", prefHolder.pushClass.name()));
        prefHolder.inTopGroup = preferences.getBoolean(id + ".inTopGroup", prefHolder.inTopGroup);
        prefHolder.integrate = preferences.getBoolean(id + ".integrate", prefHolder.integrate);
        prefHolder.order = preferences.getInt(id + ".order", prefHolder.order);
    }

    @Override
    public int getMessageCount() throws MessagingException {
        return 0;
    }

    @Override
    public int getUnreadMessageCount() throws MessagingException {
        open(OpenMode.READ_WRITE);
        return Math.max(0, mUnreadMessageCount);
    }

    @Override
    public int getFlaggedMessageCount() throws MessagingException {
        open(OpenMode.READ_WRITE);
        return Math.max(0, mFlaggedMessageCount);
    }

    @Override
    public IMessage getMessage(String uid) throws MessagingException {
        return null;
    }

    @Override
    public IMessage[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener) throws MessagingException {
        return new IMessage[0];
    }

    @Override
    public IMessage[] getMessagesWithUnreadFirst(int start, int end, Date earliestDate, boolean unreadFirst,
            MessageRetrievalListener listener) throws MessagingException {
        return getMessages(start, end, earliestDate, listener);
    }

    @Override
    public IMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
        return new IMessage[0];
    }

    @Override
    public IMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
        return new IMessage[0];
    }

    @Override
    public void appendMessages(IMessage[] messages) throws MessagingException {
        throw new MessagingException("Folder " + mName + " holds no messages");
    }

    @Override
    public void setFlags(IMessage[] messages, Flag[] flags, boolean value) throws MessagingException {
        for (IMessage message : messages) {
            message.setFlags(flags, value);
        }
    }

    @Override
    public void setFlags(Flag[] flags, boolean value) throws MessagingException {
        setFlags(getMessages(null), flags, value);
    }

    @Override
    public String getUidFromMessageId(IMessage message) throws MessagingException {
        return message.getUid();
    }

    @Override
    public void fetch(IMessage[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException {
    }

    @Override
    public Flag[] getPermanentFlags() {
        return new Flag[] { Flag.DELETED, Flag.SEEN, Flag.FLAGGED, Flag.ANSWERED, Flag.FORWARDED };
    }

    /** The local copy keeps no push state of its own. */
    @Override
    public String getNewPushState(String oldPushState, IMessage message) {
        return null;
    }
}
