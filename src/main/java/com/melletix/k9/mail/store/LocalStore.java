/*
 * Keeps an account's mail on the device through one LockableDatabase per account, which is shared
 * through K9.app.accountDatabases so that every store of the account works on the same open
 * database. The store runs the account-wide queries (counts, searches across folders, size,
 * clearing) and keeps the queue of pending server commands, packing each command's arguments into
 * one text column. LocalMessageFolder reads and writes folder rows and the messages they hold, and
 * it opens itself on demand to learn its row id before any message query. LocalMessage fills
 * itself from the GET_MESSAGES_COLS columns and writes flag changes straight back to its row,
 * while the store's PartDataAccess handles part content and subclasses supply the schema and the
 * folder objects.
 */
package com.melletix.k9.mail.store;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.AccountStats;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.AbstractController;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SqlQueryBuilder;
import com.melletix.k9.mail.store.schema.StoreSchemaDefinition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The copy of an account's mail kept on the device, in an SQLite database of the account: folders
 * in the folders table, messages in the messages table, their headers, parts and attachment
 * files, and the commands still to be sent to the server.
 */
public abstract class LocalStore extends MessageStore {

    /**
     * One shared zero-length array, used as the type argument to toArray and as the arguments of a
     * pending command whose stored text is null or empty.
     */
    protected static final String[] EMPTY_STRING_ARRAY = new String[0];

    /** The columns a message is read from, in the order {@link LocalMessage#populateFromCursor} reads them. */
    public static final String GET_MESSAGES_COLS = "subject, sender_list, date, uid, flags, id, to_list, cc_list, "
            + "bcc_list, reply_to_list, attachment_count, internal_date, message_id, folder_id, preview ";

    /** A command waiting to be sent to the server. */
    public static class PendingCommand {
        /**
         * Row id in pending_commands. It is filled by getPendingCommands or by addPendingCommand,
         * and removePendingCommand and decrementPendingCommandRetries find the row by it, so a
         * command that was never added or read has no row to act on.
         */
        long mId;
        public String command;
        public String[] arguments;
        public AbstractController.ControllerType controllerType;
        /**
         * A new command allows one try; getPendingCommands overwrites this with the stored count.
         */
        int retries = 1;

        public int getRetries() {
            return retries;
        }

        public void decrementRetries() {
            retries--;
        }

        @Override
        public String toString() {
            // A command "expunge" with arguments {"a", "b"} prints as "expunge[a, b]".
            return command + Arrays.toString(arguments);
        }
    }

    /** A file stored through the attachment provider. */
    public static class AttachmentInfo {
        public String path;
        public String mimeType;
        public String name;
        public long size;
    }

    /**
     * Account this store serves; its folder names decide which folders are special in
     * createFolders, and its store URI decides isSecure.
     */
    protected final Account mAccount;
    protected final Application mApplication;
    /**
     * The account's UUID is the key for the shared database map, for the attachment directory and
     * database file in StorageManager, and the prefix of every folder preference id.
     */
    protected final String uUid;
    /**
     * Shared with every other LocalStore of the account through the K9.app map, so closing or
     * deleting it affects them all.
     */
    protected final LockableDatabase database;
    /**
     * Built once per store on the attachment directory of the account's storage provider;
     * LocalMessageFolder.savePartsME hands all part saving to it.
     */
    protected final PartDataAccess partDataAccess;

    /**
     * Opens the account's database on the account's storage; the database stays open in
     * {@link K9#accountDatabases} for the other stores of the account.
     */
    public LocalStore(Account account, Application application) throws MessagingException {
        // These fields must be set before getStoreSchemaDefinition is called below, since a
        // subclass may read them while building the schema.
        mAccount = account;
        mApplication = application;
        uUid = account.getUuid();
        // A database already opened for this account is reused, and in that case its storage
        // provider id is left as it is, even if the account's preferences now name another
        // provider.
        LockableDatabase db = K9.app.getAccountDatabase(uUid);
        if (db == null) {
            db = new LockableDatabase(application, uUid, getStoreSchemaDefinition(account));
            // The provider id is set before the database is shared, so the attachment directory
            // below is taken from the same storage as the database.
            db.setStorageProviderId(account.getPreferences().getLocalStorageProviderId());
            K9.app.accountDatabases.put(uUid, db);
        }
        database = db;
        // The attachment directory is taken from the database's provider id rather than from the
        // account, so parts go to the same storage the database actually uses.
        partDataAccess = new PartDataAccess(account, application,
                StorageManager.getInstance(application).getAttachmentDirectory(uUid, database.getStorageProviderId()));
    }

    protected abstract StoreSchemaDefinition getStoreSchemaDefinition(Account account);

    /** The folder of this name, found regardless of case, or a new one. */
    public abstract AbstractLocalMessageFolder getFolder(String name);

    /** A folder object for the name and server id, without looking it up. */
    public abstract AbstractLocalMessageFolder getFolder(String name, String serverId);

    public abstract AttachmentInfo getAttachmentInfo(String attachmentId) throws UnavailableStorageException;

    /** True when the content of every part of the message is stored. */
    public abstract boolean checkAllPartsAvailable(IMessage message) throws MessagingException;

    public LockableDatabase getDatabase() {
        return database;
    }

    public PartDataAccess gainPartDataAccess() {
        return partDataAccess;
    }

    /** The local copy is as secure as the account's connection to its server. */
    public boolean isSecure() {
        String uri = mAccount.getStoreUri();
        return uri != null && (uri.contains("+ssl") || uri.contains("+tls"));
    }

    /** Deleted messages are expunged on IMAP servers. */
    public boolean isExpungeCapable() {
        return mAccount.supportsImap();
    }

    public List<? extends Folder> getPersonalNamespaces(boolean forceListAll) throws MessagingException {
        // The null display class means that all folders are listed when forceListAll is false as
        // well, and the required flags take no part in either overload.
        return getPersonalNamespaces(null, null, forceListAll);
    }

    /**
     * The folders, in their order; unless all are asked for, only those shown in the display class
     * (a null class shows every folder).
     */
    public List<? extends Folder> getPersonalNamespaces(final Folder.FolderClass displayClass, String[] requiredFlags,
            final boolean forceListAll) throws MessagingException {
        return database.execute(false, new LockableDatabase.DbCallback<List<AbstractLocalMessageFolder>>() {
            @Override
            public List<AbstractLocalMessageFolder> doDbWork(SQLiteDatabase db) {
                List<AbstractLocalMessageFolder> folders = new ArrayList<AbstractLocalMessageFolder>();
                // Folders come in their stored _order, and folders with an equal order come by
                // name. The display class is filtered in Java rather than in SQL.
                Cursor cursor = db.rawQuery("SELECT name, remote_name, display_class FROM folders ORDER BY _order, name", null);
                try {
                    while (cursor.moveToNext()) {
                        // The stored display_class is the enum's name, so the comparison uses
                        // name(). A row whose class is null matches only when all folders are
                        // listed or no class is given.
                        if (forceListAll || displayClass == null || displayClass.name().equals(cursor.getString(2))) {
                            // getFolder with both names builds the folder object without a
                            // database lookup; its row is read only when the folder is opened.
                            folders.add(getFolder(cursor.getString(0), cursor.getString(1)));
                        }
                    }
                } finally {
                    cursor.close();
                }
                return folders;
            }
        });
    }

    /** Makes the folder rows, with the settings stored for each folder. */
    public void createFolders(final List<AbstractLocalMessageFolder> foldersToCreate, final int visibleLimit)
            throws MessagingException {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                for (AbstractLocalMessageFolder folder : foldersToCreate) {
                    // The holder starts from the folder's stored preferences, and special folders
                    // of the account are then forced into the top group and the first display
                    // class before the row is written.
                    AbstractLocalFolder.PreferencesHolder prefHolder = folder.createPreferencesHolder();
                    if (mAccount.isSpecialFolder(folder.getName())) {
                        prefHolder.inTopGroup = true;
                        prefHolder.displayClass = Folder.FolderClass.FIRST_CLASS;
                    }
                    // refresh applies the holder to the folder object, so the values in the INSERT
                    // below and the in-memory folder agree.
                    folder.refresh(folder.getName(), prefHolder);
                    // Every folder of the call gets the same visible limit. No check for an
                    // existing row is made here; LocalMessageFolder.create does that check before
                    // it calls this.
                    db.execSQL("INSERT INTO folders (name, remote_name, visible_limit, top_group, display_class, "
                            + "poll_class, push_class, integrate, _order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[] { folder.getName(), folder.getRemoteName(), visibleLimit,
                                    prefHolder.inTopGroup ? 1 : 0, prefHolder.displayClass.name(),
                                    prefHolder.pollClass.name(), prefHolder.pushClass.name(),
                                    prefHolder.integrate ? 1 : 0, prefHolder.order });
                }
                return null;
            }
        });
    }

    /**
     * Runs a query whose first column of the first row is a number and returns it, or 0 when the
     * query gives no row. The args fill the ? placeholders in order.
     */
    private int count(final String sql, final String... args) throws MessagingException {
        return database.execute(false, new LockableDatabase.DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) {
                Cursor cursor = db.rawQuery(sql, args);
                try {
                    return cursor.moveToFirst() ? cursor.getInt(0) : 0;
                } finally {
                    cursor.close();
                }
            }
        });
    }

    public int getMessageCount() throws MessagingException {
        // Messages marked deleted stay as rows until they are expunged, so every count here leaves
        // out deleted = 1.
        return count("SELECT COUNT(*) FROM messages WHERE deleted = 0");
    }

    public int getFolderCount() throws MessagingException {
        return count("SELECT COUNT(*) FROM folders");
    }

    public int getMessagesInFolderCount(String folderName) throws MessagingException {
        // The folder is found by its exact name through the join, unlike getFolder, which ignores
        // case.
        return count("SELECT COUNT(*) FROM messages JOIN folders ON folders.id = messages.folder_id "
                + "WHERE messages.deleted = 0 AND folders.name = ?", folderName);
    }

    /** Puts the numbers of unread and of flagged messages into the stats. */
    public void getMessageCounts(AccountStats stats) throws MessagingException {
        // flags holds the set flag names joined into one text, so a substring match on "%SEEN%"
        // tells read from unread. A message with no flags at all counts as unread.
        stats.unreadMessageCount = count("SELECT COUNT(*) FROM messages WHERE deleted = 0 AND flags NOT LIKE ?", "%SEEN%");
        stats.flaggedMessageCount = count("SELECT COUNT(*) FROM messages WHERE deleted = 0 AND flags LIKE ?", "%FLAGGED%");
    }

    /**
     * The messages the search finds in this account, newest first; unread first when asked.
     * An offset or limit below 0 takes no part.
     */
    public IMessage[] searchForMessages(MessageRetrievalListener listener, LocalSearch search, int offset, int limit,
            boolean canSortUnreadFirst) throws MessagingException {
        // Every search leaves out messages marked deleted, whatever its conditions are.
        StringBuilder where = new StringBuilder("messages.deleted = 0");
        final List<String> args = new ArrayList<String>();
        // With no folder names the search covers every folder of the account; otherwise it adds
        // one placeholder per name, for example "IN (?, ?)" for two folders.
        List<String> folderNames = search.getFolderNames();
        if (!folderNames.isEmpty()) {
            // folder names match as getFolder matches them, in any case
            where.append(" AND folders.name COLLATE NOCASE IN (");
            for (int i = 0; i < folderNames.size(); i++) {
                where.append(i == 0 ? "?" : ", ?");
                args.add(folderNames.get(i));
            }
            where.append(")");
        }
        StringBuilder conditions = new StringBuilder();
        // The builder appends its own placeholder values to args after the folder names. The
        // values must stay in the same order as their placeholders, which is why the folder clause
        // is built first.
        SqlQueryBuilder.buildWhereClause(mAccount, search.getConditions(), conditions, args, search.isManualSearch());
        if (conditions.length() > 0) {
            where.append(" AND (").append(SqlQueryBuilder.addPrefixToSelection(
                    new String[] { "flags", "subject", "preview", "date" }, "messages.", conditions.toString())).append(")");
        }
        // Sorting by the boolean "flags LIKE '%SEEN%'" puts the 0 rows, the unread ones, before
        // the read ones, and the date orders each group. A limit of 20 with an offset of 40
        // appends " LIMIT 20 OFFSET 40"; with a negative limit, no LIMIT is added and the offset
        // is dropped as well.
        final String sql = "SELECT messages.uid, folders.name FROM messages JOIN folders ON folders.id = messages.folder_id WHERE "
                + where + " ORDER BY " + (canSortUnreadFirst ? "messages.flags LIKE '%SEEN%', " : "")
                + "messages.date DESC" + (limit >= 0 ? " LIMIT " + limit + (offset >= 0 ? " OFFSET " + offset : "") : "");
        // Only uid and folder name are read here; each message is then loaded through its folder,
        // so a search costs one more query per row found.
        List<String[]> found = database.execute(false, new LockableDatabase.DbCallback<List<String[]>>() {
            @Override
            public List<String[]> doDbWork(SQLiteDatabase db) {
                List<String[]> rows = new ArrayList<String[]>();
                Cursor cursor = db.rawQuery(sql, args.toArray(EMPTY_STRING_ARRAY));
                try {
                    while (cursor.moveToNext()) {
                        rows.add(new String[] { cursor.getString(0), cursor.getString(1) });
                    }
                } finally {
                    cursor.close();
                }
                return rows;
            }
        });
        List<IMessage> messages = new ArrayList<IMessage>();
        for (String[] row : found) {
            // A row can vanish between the two steps. Such a row is skipped, and the listener's
            // position counts only the messages kept, while its total stays the number of rows
            // found.
            IMessage message = getFolder(row[1]).getMessage(row[0]);
            if (message != null) {
                messages.add(message);
                if (listener != null) {
                    listener.onMessageLoaded(message, messages.size() - 1, found.size());
                }
            }
        }
        return messages.toArray(new IMessage[0]);
    }

    /** Resets every folder's visible limit. */
    public void resetVisibleLimits(final int visibleLimit) throws MessagingException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // The limit is written to every folder row at once; open folder objects keep their
                // old mVisibleLimit until they are read again.
                db.execSQL("UPDATE folders SET visible_limit = ?", new Object[] { visibleLimit });
                return null;
            }
        });
    }

    /** The bytes the database and the attachment files take. */
    public long getSize() {
        StorageManager storageManager = StorageManager.getInstance(mApplication);
        long size = 0;
        // listFiles is not recursive, so only files directly in the attachment directory are
        // counted. A missing directory gives null, and the attachments then add nothing.
        File[] files = storageManager.getAttachmentDirectory(uUid, database.getStorageProviderId()).listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.length();
            }
        }
        // The sum covers only the main database file that StorageManager names, and a null file
        // counts as 0 bytes.
        File databaseFile = storageManager.getDatabase(uUid, database.getStorageProviderId());
        return size + (databaseFile != null ? databaseFile.length() : 0);
    }

    public void compact() throws MessagingException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // VACUUM rebuilds the database file to give back the space of deleted rows, which
                // can make getSize smaller afterwards.
                db.execSQL("VACUUM");
                return null;
            }
        });
    }

    /** Removes every message, with its headers and parts; the folders stay. */
    public void clear() throws MessagingException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // Folder rows are kept, so the folder settings survive. The counters stored on
                // each folder are zeroed below, so they match the empty messages table.
                db.execSQL("DELETE FROM messages");
                db.execSQL("DELETE FROM headers");
                db.execSQL("DELETE FROM parts");
                db.execSQL("UPDATE folders SET unread_count = 0, flagged_count = 0");
                return null;
            }
        });
    }

    /** Removes the database and the attachment files. */
    public void delete() throws UnavailableStorageException {
        // The cache entry is removed as well, so the next LocalStore for this account builds and
        // registers a new database.
        database.delete();
        K9.app.accountDatabases.remove(uUid);
    }

    /** Starts again from an empty database; it is made at its next use. */
    public void recreate() throws MessagingException {
        // Unlike delete, this keeps the same LockableDatabase object in the shared map.
        database.delete();
    }

    public List<PendingCommand> getPendingCommands() throws MessagingException {
        return database.execute(false, new LockableDatabase.DbCallback<List<PendingCommand>>() {
            @Override
            public List<PendingCommand> doDbWork(SQLiteDatabase db) {
                List<PendingCommand> commands = new ArrayList<PendingCommand>();
                // The ORDER BY id returns commands in the order they were added, since insert ids
                // grow. The column name controler_type is spelled as the table stores it.
                Cursor cursor = db.rawQuery("SELECT id, command, arguments, controler_type, retries FROM pending_commands ORDER BY id ASC", null);
                try {
                    while (cursor.moveToNext()) {
                        PendingCommand command = new PendingCommand();
                        command.mId = cursor.getLong(0);
                        command.command = cursor.getString(1);
                        String arguments = cursor.getString(2);
                        // An empty text would split into one empty argument, so an absent or empty
                        // value is read as no arguments.
                        command.arguments = arguments == null || arguments.length() == 0 ? EMPTY_STRING_ARRAY : unpackArguments(arguments);
                        // The controller type is stored as the enum's ordinal, so reordering or
                        // inserting constants in ControllerType would change the meaning of stored
                        // rows.
                        command.controllerType = AbstractController.ControllerType.values()[cursor.getInt(3)];
                        command.retries = cursor.getInt(4);
                        commands.add(command);
                    }
                } finally {
                    cursor.close();
                }
                return commands;
            }
        });
    }

    public void addPendingCommand(final PendingCommand command) throws MessagingException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                ContentValues cv = new ContentValues();
                cv.put("command", command.command);
                cv.put("arguments", packArguments(command.arguments));
                cv.put("controler_type", command.controllerType.ordinal());
                cv.put("retries", command.retries);
                // insert gives the new row id, or -1 when the row could not be added. Keeping it
                // on the command lets the later remove and retry calls reach this row.
                command.mId = db.insert("pending_commands", "command", cv);
                return null;
            }
        });
    }

    public void removePendingCommand(final PendingCommand command) throws MessagingException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // The row is found only by the id held in the command, so a command built in
                // memory and never added or read deletes nothing.
                db.delete("pending_commands", "id = ?", new String[] { Long.toString(command.mId) });
                return null;
            }
        });
    }

    public void removePendingCommands() throws MessagingException {
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // The table is emptied without a WHERE clause, so every queued command of the
                // account is dropped.
                db.delete("pending_commands", null, null);
                return null;
            }
        });
    }

    /** Counts one failed try of the command. */
    public void decrementPendingCommandRetries(final PendingCommand command) throws MessagingException {
        // The in-memory count is lowered first, and then that new value is written, so the object
        // and the row agree. For example, 3 becomes 2 in both.
        command.decrementRetries();
        database.execute(false, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                // Nothing stops the count from going below zero here; whoever handles the command
                // decides when it has run out of tries.
                db.execSQL("UPDATE pending_commands SET retries = ? WHERE id = ?", new Object[] { command.retries, command.mId });
                return null;
            }
        });
    }

    /** Arguments are stored as one text: each one URL-encoded, joined by commas. */
    private static String packArguments(String[] arguments) {
        // Uri.encode escapes commas along with every other reserved character, so the comma used
        // as separator can never come from an argument. For example, {"a,b", "c"} packs to
        // "a%2Cb,c".
        StringBuilder sb = new StringBuilder();
        for (String argument : arguments) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // A null element in the array is handed to Uri.encode as it is.
            sb.append(android.net.Uri.encode(argument));
        }
        return sb.toString();
    }

    private static String[] unpackArguments(String packed) {
        // The limit of -1 keeps trailing empty fields. For example, "x," splits into {"x", ""}, so
        // an empty last argument survives the round trip.
        String[] arguments = packed.split(",", -1);
        for (int i = 0; i < arguments.length; i++) {
            // Each field is decoded after the split, so "%2C" becomes a comma again only inside
            // its own argument.
            arguments[i] = android.net.Uri.decode(arguments[i]);
        }
        return arguments;
    }

    /** A folder of the messages table. */
    public static class LocalMessageFolder extends AbstractLocalMessageFolder {

        /**
         * The owning store, whose shared database, part access and counting helper the folder uses
         * for all its queries.
         */
        protected final LocalStore localStore;

        /**
         * A folder made from a row id has no name yet, so open looks its row up by id and fills in
         * the name.
         */
        public LocalMessageFolder(LocalStore localStore, long folderId) {
            super(null, null, localStore.mAccount);
            this.localStore = localStore;
            mFolderId = folderId;
        }

        public LocalMessageFolder(LocalStore localStore, String name) {
            // With no separate server id, the local name is used as the remote name too.
            this(localStore, name, name);
        }

        public LocalMessageFolder(LocalStore localStore, String name, String serverId) {
            super(name, serverId, localStore.mAccount);
            this.localStore = localStore;
        }

        @Override
        public LockableDatabase getDatabase() {
            return localStore.database;
        }

        @Override
        public String getExistsQuery() {
            // Lookup by the exact name, in the form the inherited exists check uses with the
            // folder's name.
            return "SELECT id FROM folders WHERE name = ?";
        }

        @Override
        public String getDeleteQuery() {
            return "DELETE FROM folders WHERE id = ?";
        }

        @Override
        public String getUpdateLastUidQuery() {
            // Uids are compared as stored, so the largest value is the largest in the column's
            // sort order.
            return "SELECT MAX(uid) FROM messages WHERE folder_id = ?";
        }

        @Override
        protected String getUpdateFolderColumnQuery() {
            // The %s is filled with the column to update; the two placeholders take the new value
            // and the folder id.
            return "UPDATE folders SET %s = ? WHERE id = ?";
        }

        @Override
        public String getMessageCountQuery() {
            return "SELECT COUNT(*) FROM messages WHERE deleted = 0 AND folder_id = ?";
        }

        @Override
        public String getSaveHeadersQuery() {
            return "UPDATE messages SET flags = ? WHERE id = ?";
        }

        @Override
        public String getOldestMessageDateQuery() {
            return "SELECT MIN(date) FROM messages WHERE folder_id = ?";
        }

        @Override
        public String getClearMessagesOlderThanWhereClause() {
            // This text goes after WHERE in clearMessagesWhere's uid query, so its two
            // placeholders take the folder id and the cutoff date in milliseconds.
            return "folder_id = ? AND date < ?";
        }

        @Override
        protected String getPrefId(String name) {
            // Folder settings in the shared preferences are keyed by the account UUID and the
            // folder name, for example "<uuid>.INBOX", so folders with the same name in two
            // accounts keep apart.
            return localStore.uUid + "." + name;
        }

        @Override
        protected SharedPreferences getPreferences() {
            return Preferences.getPreferences(K9.app).getSharedPreferences();
        }

        /** Reads the folder row; a folder not stored yet is made first. */
        @Override
        public void open(OpenMode mode) throws MessagingException {
            // A folder made by id has a null name until its row is read, so it is read even when
            // already open. A named folder that is open is not read again.
            if (isOpen() && mName != null) {
                return;
            }
            boolean found = getDatabase().execute(false, new LockableDatabase.DbCallback<Boolean>() {
                @Override
                public Boolean doDbWork(SQLiteDatabase db) {
                    String columns = "SELECT id, name, remote_name, unread_count, flagged_count, visible_limit, push_state, "
                            + "integrate, top_group, poll_class, push_class, display_class, _order FROM folders ";
                    // The name is preferred over the id; a folder made by id is looked up by id
                    // only until its name is known.
                    Cursor cursor = mName != null
                            ? db.rawQuery(columns + "WHERE name = ?", new String[] { mName })
                            : db.rawQuery(columns + "WHERE id = ?", new String[] { Long.toString(mFolderId) });
                    try {
                        if (!cursor.moveToFirst()) {
                            return false;
                        }
                        mFolderId = cursor.getLong(0);
                        mName = cursor.getString(1);
                        mRemoteName = cursor.getString(2);
                        mUnreadMessageCount = cursor.getInt(3);
                        mFlaggedMessageCount = cursor.getInt(4);
                        mVisibleLimit = cursor.getInt(5);
                        mPushState = cursor.getString(6);
                        mIntegrate = cursor.getInt(7) == 1;
                        mInTopGroup = cursor.getInt(8) == 1;
                        // Each class column holds an enum name or null; see toFolderClass for how
                        // they are read.
                        mSyncClass = toFolderClass(cursor.getString(9));
                        mPushClass = toFolderClass(cursor.getString(10));
                        mDisplayClass = toFolderClass(cursor.getString(11));
                        mOrder = cursor.getInt(12);
                        return true;
                    } finally {
                        cursor.close();
                    }
                }
            });
            if (!found) {
                // A folder known only by id cannot be created again, since its name is missing. A
                // named folder is created and then opened once more, and that second open finds
                // the row just written.
                if (mName == null) {
                    throw new MessagingException("Folder " + mFolderId + " does not exist");
                }
                create(FolderType.HOLDS_MESSAGES);
                open(mode);
            }
        }

        private static FolderClass toFolderClass(String name) {
            // A null column reads as NO_CLASS, while a text that names no FolderClass constant
            // makes valueOf throw IllegalArgumentException.
            return name == null ? FolderClass.NO_CLASS : FolderClass.valueOf(name);
        }

        @Override
        public boolean create(FolderType type, int visibleLimit) throws MessagingException {
            // This guard keeps a name from getting two folder rows, because createFolders inserts
            // without checking.
            if (exists()) {
                throw new MessagingException("Folder " + mName + " already exists.");
            }
            List<AbstractLocalMessageFolder> folders = new ArrayList<AbstractLocalMessageFolder>();
            folders.add(this);
            // The folder goes through the same path as a batch, so its special-folder settings and
            // preferences are applied the same way.
            localStore.createFolders(folders, visibleLimit);
            return true;
        }

        /** Removes the folder with its messages. */
        @Override
        public void delete(boolean recurse) throws MessagingException {
            // The messages go first, each with its headers and parts through destroyRecord, and
            // then the inherited delete removes the folder itself.
            clearAllMessages();
            super.delete(recurse);
        }

        @Override
        public int getUnreadMessageCount() throws MessagingException {
            // Unread means that the SEEN flag is absent, matching the store-wide count in
            // getMessageCounts.
            return getMessagesCountByFlag(Flag.SEEN, false);
        }

        @Override
        public int getFlaggedMessageCount() throws MessagingException {
            return getMessagesCountByFlag(Flag.FLAGGED, true);
        }

        /** Counts the messages that have the flag (set) or lack it. */
        @Override
        public int getMessagesCountByFlag(Flag flag, boolean set) {
            try {
                // Opening first fixes mFolderId. If the folder can't be opened or created, the
                // count is 0 rather than an error.
                open(OpenMode.READ_WRITE);
                // The flag's enum name becomes a substring pattern; for example, FLAGGED set gives
                // "flags LIKE '%FLAGGED%'".
                return localStore.count("SELECT COUNT(*) FROM messages WHERE deleted = 0 AND folder_id = ? AND "
                        + "flags " + (set ? "LIKE" : "NOT LIKE") + " ?", Long.toString(mFolderId), "%" + flag.name() + "%");
            } catch (MessagingException e) {
                return 0;
            }
        }

        @Override
        public IMessage getMessage(final String uid) throws MessagingException {
            // The folder must be open so that mFolderId names its row; the uid is matched only
            // within this folder.
            open(OpenMode.READ_WRITE);
            try {
                return getDatabase().execute(false, new LockableDatabase.DbCallback<LocalMessage>() {
                    @Override
                    public LocalMessage doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                        // GET_MESSAGES_COLS ends with a space, so "FROM" can follow it directly.
                        Cursor cursor = db.rawQuery("SELECT " + GET_MESSAGES_COLS + "FROM messages WHERE uid = ? AND folder_id = ?",
                                new String[] { uid, Long.toString(mFolderId) });
                        try {
                            if (!cursor.moveToNext()) {
                                return null;
                            }
                            LocalMessage message = new LocalMessage(localStore, uid, LocalMessageFolder.this);
                            message.populateFromCursor(cursor);
                            return message;
                        } catch (MessagingException e) {
                            // The callback may not throw the checked MessagingException, so it is
                            // wrapped here and unwrapped below. This relies on every
                            // WrappedException from this callback carrying a MessagingException.
                            throw new LockableDatabase.WrappedException(e);
                        } finally {
                            cursor.close();
                        }
                    }
                });
            } catch (LockableDatabase.WrappedException e) {
                throw (MessagingException) e.getCause();
            }
        }

        /**
         * The where text goes straight after WHERE and may carry its own ORDER BY and LIMIT. Only
         * uids are read, and each message is then loaded with getMessage, so the cost is one query
         * per message plus one.
         */
        private IMessage[] getMessagesWhere(final String where, final String[] args, MessageRetrievalListener listener)
                throws MessagingException {
            open(OpenMode.READ_WRITE);
            List<String> uids = getDatabase().execute(false, new LockableDatabase.DbCallback<List<String>>() {
                @Override
                public List<String> doDbWork(SQLiteDatabase db) {
                    List<String> result = new ArrayList<String>();
                    Cursor cursor = db.rawQuery("SELECT uid FROM messages WHERE " + where, args);
                    try {
                        while (cursor.moveToNext()) {
                            result.add(cursor.getString(0));
                        }
                    } finally {
                        cursor.close();
                    }
                    return result;
                }
            });
            List<IMessage> messages = new ArrayList<IMessage>();
            for (String uid : uids) {
                IMessage message = getMessage(uid);
                // A uid whose row went away between the two steps is skipped, and the listener's
                // total stays the number of uids found first.
                if (message != null) {
                    messages.add(message);
                    if (listener != null) {
                        listener.onMessageLoaded(message, messages.size() - 1, uids.size());
                    }
                }
            }
            return messages.toArray(new IMessage[0]);
        }

        @Override
        public IMessage[] getMessages(MessageRetrievalListener listener, boolean includeDeleted) throws MessagingException {
            // Newest first. Rows marked deleted are left out unless asked for, and this path sets
            // no limit.
            return getMessagesWhere("folder_id = ?" + (includeDeleted ? "" : " AND deleted = 0") + " ORDER BY date DESC",
                    new String[] { Long.toString(mFolderId) }, listener);
        }

        /** The messages from start to end (counted from 1, newest first), none older than the date. */
        @Override
        public IMessage[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
                throws MessagingException {
            return getMessagesWithUnreadFirst(start, end, earliestDate, false, listener);
        }

        @Override
        public IMessage[] getMessagesWithUnreadFirst(int start, int end, Date earliestDate, boolean unreadFirst,
                MessageRetrievalListener listener) throws MessagingException {
            // Positions are counted from 1 and both ends are included: start 1 and end 25 give
            // LIMIT 25 OFFSET 0, and start 26 and end 50 give LIMIT 25 OFFSET 25. A null earliest
            // date becomes 0, so no stored date is cut off.
            return getMessagesWhere("folder_id = ? AND deleted = 0 AND date >= ? ORDER BY "
                    + (unreadFirst ? "flags LIKE '%SEEN%', " : "") + "date DESC LIMIT " + (end - start + 1)
                    + " OFFSET " + (start - 1),
                    new String[] { Long.toString(mFolderId), Long.toString(earliestDate == null ? 0 : earliestDate.getTime()) },
                    listener);
        }

        @Override
        public IMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
            // A null array means all messages of the folder, through the overload that takes only
            // the listener.
            if (uids == null) {
                return getMessages(listener);
            }
            List<IMessage> messages = new ArrayList<IMessage>();
            // The result follows the order of the uids given. Unknown uids are dropped, and this
            // path never calls the listener.
            for (String uid : uids) {
                IMessage message = getMessage(uid);
                if (message != null) {
                    messages.add(message);
                }
            }
            return messages.toArray(new IMessage[0]);
        }

        /**
         * Stores the messages; one with the uid of a stored message takes its place. A message
         * without a uid gets a local one.
         */
        @Override
        protected void appendMessages(final IMessage[] messages, final boolean copy) throws MessagingException {
            // The folder must be open for mFolderId, which every inserted row takes as its
            // folder_id.
            open(OpenMode.READ_WRITE);
            for (final IMessage message : messages) {
                if (message.getUid() == null) {
                    // A message without a uid gets one that is unique on this device, for example
                    // "K9LOCAL:" followed by a random UUID.
                    message.setUid("K9LOCAL:" + UUID.randomUUID().toString());
                } else {
                    // An existing message with the same uid in this folder is destroyed first,
                    // with its headers and parts, so the uid keeps one row per folder.
                    IMessage old = getMessage(message.getUid());
                    if (old != null) {
                        ((LocalMessage) old).destroyRecord();
                    }
                }
                final ArrayList<Part> viewables = new ArrayList<Part>();
                final ArrayList<Part> attachments = new ArrayList<Part>();
                String text = null;
                try {
                    // The viewable parts give the text for the preview; the attachments are only
                    // counted. If the parts can't be read, the preview is computed from null.
                    MimeUtility.collectParts(message, viewables, attachments);
                    StringBuilder sb = new StringBuilder();
                    for (Part viewable : viewables) {
                        String t = MimeUtility.getTextFromPart(viewable);
                        if (t != null) {
                            sb.append(t);
                        }
                    }
                    text = sb.toString();
                } catch (MessagingException e) {
                    text = null;
                }
                final ContentValues cv = new ContentValues();
                cv.put("uid", message.getUid());
                cv.put("folder_id", mFolderId);
                cv.put("subject", message.getSubject());
                cv.put("sender_list", Address.pack(message.getFrom()));
                // The stored date is the sent date when there is one, otherwise the server's
                // internal date, and otherwise the time of storing. This keeps the date-ordered
                // and date-filtered queries from meeting a null date.
                Date date = message.getSentDate() != null ? message.getSentDate() : message.getInternalDate();
                cv.put("date", date == null ? System.currentTimeMillis() : date.getTime());
                cv.put("internal_date", message.getInternalDate() == null ? null : message.getInternalDate().getTime());
                // Flags are stored joined into one text, which populateFromCursor splits on commas
                // and the LIKE counts search.
                cv.put("flags", joinFlags(message.getFlags()));
                // A message that arrives already marked deleted is stored with deleted = 1, so the
                // counts and lists leave it out.
                cv.put("deleted", message.isFlagSet(Flag.DELETED) ? 1 : 0);
                cv.put("to_list", Address.pack(message.getRecipients(Message.RecipientType.TO)));
                cv.put("cc_list", Address.pack(message.getRecipients(Message.RecipientType.CC)));
                cv.put("bcc_list", Address.pack(message.getRecipients(Message.RecipientType.BCC)));
                cv.put("reply_to_list", Address.pack(message.getReplyTo()));
                cv.put("attachment_count", attachments.size());
                cv.put("message_id", message.getMessageId());
                cv.put("preview", calculateContentPreview(text));
                cv.put("mime_type", message.getMimeType());
                // The new row id links the parts and headers written below to this message; they
                // are written in separate steps after the insert.
                long id = getDatabase().execute(false, new LockableDatabase.DbCallback<Long>() {
                    @Override
                    public Long doDbWork(SQLiteDatabase db) {
                        return db.insert("messages", "uid", cv);
                    }
                });
                try {
                    // The copy flag decides how the part data access saves the parts (saveAsNew);
                    // an IOException there becomes a MessagingException naming the uid.
                    savePartsME(copy, viewables, id, message);
                } catch (IOException e) {
                    throw new MessagingException("Unable to store the parts of " + message.getUid(), e);
                }
                // Headers are saved only for MimeMessage instances; other IMessage types are
                // stored without header rows.
                if (message instanceof MimeMessage) {
                    saveHeaders(id, (MimeMessage) message);
                }
            }
        }

        /** Parts are stored by the store that knows where their content goes. */
        @Override
        protected void savePartsME(boolean saveAsNew, ArrayList<Part> viewables, long messageId, IMessage message)
                throws IOException, MessagingException {
            // The viewables given are not used here, since the part data access saves every part
            // of the message under the message id.
            localStore.partDataAccess.saveParts(localStore.database, message, messageId, saveAsNew);
        }

        /** Attachments are stored with the parts. */
        @Override
        protected void saveAttachment(long messageId, Part attachment, boolean saveAsNew)
                throws IOException, MessagingException {
        }

        /** Removes the stored parts of the messages with the uid. */
        @Override
        protected void deleteAttachments(final String uid) throws MessagingException {
            getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    // The subquery picks the ids of the messages with this uid in this folder, so
                    // parts of a message with the same uid in another folder stay.
                    db.execSQL("DELETE FROM parts WHERE message_id IN (SELECT id FROM messages WHERE folder_id = ? AND uid = ?)",
                            new Object[] { mFolderId, uid });
                    return null;
                }
            });
        }

        /** Removes the stored parts of the message. */
        public void deleteAttachments(final long messageId) throws MessagingException {
            getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    // Parts are removed by message id alone, without a check of which folder the
                    // message is in.
                    db.execSQL("DELETE FROM parts WHERE message_id = ?", new Object[] { messageId });
                    return null;
                }
            });
        }

        @Override
        protected void clearMessagesWhere(String whereClause, String[] whereArgs) throws MessagingException {
            // Each matching message is loaded and then destroyed one by one, so its headers and
            // parts go with its row. The where text must fit after "SELECT uid FROM messages
            // WHERE".
            for (IMessage message : getMessagesWhere(whereClause, whereArgs, null)) {
                ((LocalMessage) message).destroyRecord();
            }
        }

        @Override
        public void clearAllMessages() throws MessagingException {
            open(OpenMode.READ_WRITE);
            // No deleted = 0 filter is added, so rows marked deleted are removed too.
            clearMessagesWhere("folder_id = ?", new String[] { Long.toString(mFolderId) });
        }

        @Override
        public void updateMessage(final IMessage message) throws MessagingException {
            // The message must be a LocalMessage read from the database, since its databaseId
            // picks the row to change.
            final LocalMessage localMessage = (LocalMessage) message;
            getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException {
                    try {
                        // Only the sent date is used here. A message without one gets the current
                        // time, not its internal date as in appendMessages.
                        Date date = message.getSentDate();
                        // Preview, attachment count, internal date, deleted state and parts are
                        // left as stored; only these envelope fields and flags are rewritten.
                        db.execSQL("UPDATE messages SET uid = ?, subject = ?, sender_list = ?, date = ?, flags = ?, "
                                + "to_list = ?, cc_list = ?, bcc_list = ?, reply_to_list = ?, message_id = ? WHERE id = ?",
                                new Object[] { message.getUid(), message.getSubject(), Address.pack(message.getFrom()),
                                        date == null ? System.currentTimeMillis() : date.getTime(),
                                        joinFlags(message.getFlags()),
                                        Address.pack(message.getRecipients(Message.RecipientType.TO)),
                                        Address.pack(message.getRecipients(Message.RecipientType.CC)),
                                        Address.pack(message.getRecipients(Message.RecipientType.BCC)),
                                        Address.pack(message.getReplyTo()), message.getMessageId(),
                                        localMessage.databaseId });
                    } catch (MessagingException e) {
                        throw new LockableDatabase.WrappedException(e);
                    }
                    return null;
                }
            });
        }

        @Override
        public void changeUid(final IMessage message) throws MessagingException {
            final LocalMessage localMessage = (LocalMessage) message;
            getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    // The row keeps its id and parts; only the uid text changes, to the one the
                    // message object now holds.
                    db.execSQL("UPDATE messages SET uid = ? WHERE id = ?", new Object[] { message.getUid(), localMessage.databaseId });
                    return null;
                }
            });
        }

        /** Moves the messages into the destination folder of the same store. */
        public void moveMessages(IMessage[] messages, Folder destination) throws MessagingException {
            // The destination must be a LocalMessageFolder of this store. It is opened first so
            // that its mFolderId is known before any row is moved.
            final LocalMessageFolder target = (LocalMessageFolder) destination;
            target.open(OpenMode.READ_WRITE);
            for (IMessage message : messages) {
                final LocalMessage localMessage = (LocalMessage) message;
                // Each message is moved in its own database call, so a failure partway leaves the
                // earlier messages moved.
                getDatabase().execute(false, new LockableDatabase.DbCallback<Void>() {
                    @Override
                    public Void doDbWork(SQLiteDatabase db) {
                        db.execSQL("UPDATE messages SET folder_id = ? WHERE id = ?", new Object[] { target.mFolderId, localMessage.databaseId });
                        return null;
                    }
                });
                // Both the local field and the MimeMessage folder are pointed at the target, so
                // later setFlag or destroyRecord calls use the target folder's headers.
                localMessage.folder = target;
                localMessage.setFolder(target);
            }
        }
    }

    /** A message of the messages table. */
    public static class LocalMessage extends MimeMessage {
        /**
         * The owning store, whose shared database the flag and erase writes go to.
         */
        protected LocalStore localStore;
        /**
         * Folder whose deleteHeaders removes this message's header rows; moveMessages keeps it
         * current.
         */
        protected AbstractLocalMessageFolder folder;
        /**
         * The row id in the messages table; every write from this class finds the row by it.
         */
        public long databaseId;
        private String preview;
        private int attachmentCount;

        public LocalMessage(LocalStore localStore, String uid, AbstractLocalMessageFolder folder) {
            this.localStore = localStore;
            this.folder = folder;
            mUid = uid;
            mFolder = folder;
        }

        public long getId() {
            return databaseId;
        }

        public String getPreview() {
            return preview;
        }

        public int getAttachmentCount() {
            return attachmentCount;
        }

        /** Reads the columns of {@link #GET_MESSAGES_COLS}. */
        public void populateFromCursor(Cursor cursor) throws MessagingException {
            // The indexes follow GET_MESSAGES_COLS: 0 subject, 1 sender_list, 2 date, 3 uid, 4
            // flags, 5 id and so on up to 14 preview. Index 13, folder_id, is not read, since the
            // folder is given to the constructor.
            setSubject(cursor.getString(0));
            Address[] from = Address.unpack(cursor.getString(1));
            // Only the first packed sender becomes the From address.
            if (from.length > 0) {
                setFrom(from[0]);
            }
            setSentDate(new Date(cursor.getLong(2)));
            // The uid is taken from the row, replacing the one given to the constructor.
            mUid = cursor.getString(3);
            String flags = cursor.getString(4);
            if (flags != null && flags.length() > 0) {
                // The stored text is split on commas; for example "SEEN,FLAGGED" adds SEEN and
                // FLAGGED, and names that are not Flag constants are skipped.
                for (String flag : flags.split(",")) {
                    try {
                        mFlags.add(Flag.valueOf(flag));
                    } catch (IllegalArgumentException e) {
                        // a flag this version does not know
                    }
                }
            }
            databaseId = cursor.getLong(5);
            setRecipients(RecipientType.TO, Address.unpack(cursor.getString(6)));
            setRecipients(RecipientType.CC, Address.unpack(cursor.getString(7)));
            setRecipients(RecipientType.BCC, Address.unpack(cursor.getString(8)));
            setReplyTo(Address.unpack(cursor.getString(9)));
            attachmentCount = cursor.getInt(10);
            // A null internal_date stays null rather than becoming a date of 0.
            mInternalDate = cursor.isNull(11) ? null : new Date(cursor.getLong(11));
            // The Message-ID is set only when the column holds one, so a missing one leaves the
            // message's own value as it is.
            if (!cursor.isNull(12)) {
                setMessageId(cursor.getString(12));
            }
            preview = cursor.getString(14);
        }

        /**
         * Sets the flag and stores the flags. Setting DELETED erases the content and keeps the row
         * marked deleted, so the deletion can still reach the server.
         */
        @Override
        public void setFlag(Flag flag, boolean set) throws MessagingException {
            // Content is erased before the flag changes, so a failure there throws before the
            // in-memory flags change. Clearing DELETED restores nothing.
            if (flag == Flag.DELETED && set) {
                eraseContent();
            }
            super.setFlag(flag, set);
            // All current flags are joined and written, not only the one changed, so the row
            // always matches the in-memory set.
            final String flags = AbstractLocalMessageFolder.joinFlags(getFlags());
            localStore.database.execute(false, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    db.execSQL("UPDATE messages SET flags = ? WHERE id = ?", new Object[] { flags, databaseId });
                    return null;
                }
            });
        }

        /** Marks the row deleted and removes the content, parts and headers of the message. */
        protected void eraseContent() throws MessagingException {
            localStore.database.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    // The row stays with its uid and flags so a pending deletion can still name
                    // it, while its envelope fields are cleared. Every list and count query leaves
                    // it out by deleted = 1.
                    db.execSQL("UPDATE messages SET deleted = 1, subject = NULL, sender_list = NULL, date = NULL, "
                            + "to_list = NULL, cc_list = NULL, bcc_list = NULL, preview = NULL, reply_to_list = NULL "
                            + "WHERE id = ?", new Object[] { databaseId });
                    db.execSQL("DELETE FROM parts WHERE message_id = ?", new Object[] { databaseId });
                    return null;
                }
            });
            // Headers go through the folder after the database call, so they are removed only once
            // the row and parts are done.
            folder.deleteHeaders(databaseId);
        }

        /** Removes the message row with its parts and headers. */
        public void destroyRecord() throws MessagingException {
            // Headers are removed first, and then the parts and the row itself in one database
            // call, so no parts are left once the message row is gone.
            folder.deleteHeaders(databaseId);
            localStore.database.execute(true, new LockableDatabase.DbCallback<Void>() {
                @Override
                public Void doDbWork(SQLiteDatabase db) {
                    db.execSQL("DELETE FROM parts WHERE message_id = ?", new Object[] { databaseId });
                    db.execSQL("DELETE FROM messages WHERE id = ?", new Object[] { databaseId });
                    return null;
                }
            });
        }
    }
}
