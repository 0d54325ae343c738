/*
 * Keeps a SQLite-backed local message store built on Email and Folder tables for one account. Each
 * count method runs a single read query through database.execute with a callback and closes its
 * cursor in a finally block. Folder lookup, listing and creation, and message loading, go through
 * EasLocalStoreHelper with the shared database and account. Search builds a folder-id filter
 * first, then appends conditions from SqlQueryBuilder, so bind arguments are collected in the same
 * order as their placeholders. clear deletes non-local messages, zeroes folder counters, compacts,
 * then prunes orphan files.
 */
package com.melletix.k9.mail.store.exchange;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.Account.FolderMode;
import com.melletix.k9.AccountStats;
import com.melletix.k9.MLog;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.helper.StringUtils;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.MELocalStore;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.schema.EAStoreSchemaDefinition;
import com.melletix.k9.mail.store.schema.StoreSchemaDefinition;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SqlQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EasLocalMessageStore extends MELocalStore {
    private static final long serialVersionUID = -7613559715178036812L;

    /**
     * Log tag used by getMessagesInFolderCount and searchForMessages; the other log calls use
     * MLog.getTag instead.
     */
    static final String TAG = "EasLocalStore";
    
    /**
     * Column list spliced directly before "FROM Email" in searchForMessages, so its trailing space
     * is required. FolderId is qualified with Email. because the query joins Folder, which also
     * has a FolderId column.
     */
    protected static String GET_MESSAGES_COLS = "Subject, From_list, "
            + "DateReceived, uid, flags, EmailId, To_list, Cc_list, Bcc_list, ReplyTo, "
            + "attachment_count, attachment_in_signed_part_count, internal_date, message_id, Email.FolderId, preview ";

    public EasLocalMessageStore(Account account_, Application application)
            throws MessagingException {
        super(account_, application);
    }

    @Override
    protected StoreSchemaDefinition getStoreSchemaDefinition(Account account) {
        return new EAStoreSchemaDefinition(account);
    }

    /**
     * Counts every row in Email, including rows with deleted set, since the query has no WHERE
     * clause.
     */
    @Override
    public int getMessageCount() throws MessagingException {
        return database.execute(false, new DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                return countMessages(db);
            }

            public Integer countMessages(SQLiteDatabase db) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT COUNT(*) FROM Email", null);
                    // COUNT(*) always yields exactly one row, so moveToFirst succeeds and an empty
                    // table gives 0.
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });
    }

    @Override
    public void getMessageCounts(final AccountStats stats)
            throws MessagingException {
        // The display mode is read once, before the database callback runs, and the callback
        // closes over it.
        final FolderMode displayMode = mAccount.getFolderDisplayMode();

        database.execute(false, new DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                return computeAccountStats(db);
            }

            public Integer computeAccountStats(SQLiteDatabase db) {
                Cursor cursor = null;
                try {
                    List<String> selectionArgs = new ArrayList<String>();
                    // Argument order must match the placeholders: the inbox name binds the first
                    // ?, and the next five names fill the NOT IN list. A missing special folder
                    // name becomes "", which keeps null out of the bind list and matches no real
                    // folder name.
                    selectionArgs.add(mAccount.getInboxFolderName());
                    selectionArgs.add(mAccount.getTrashFolderName() != null ? mAccount
                            .getTrashFolderName() : "");
                    selectionArgs.add(mAccount.getDraftsFolderName() != null ? mAccount
                            .getDraftsFolderName() : "");
                    selectionArgs.add(mAccount.getSpamFolderName() != null ? mAccount
                            .getSpamFolderName() : "");
                    selectionArgs.add(mAccount.getOutboxFolderName() != null ? mAccount
                            .getOutboxFolderName() : "");
                    selectionArgs.add(mAccount.getSentFolderName() != null ? mAccount
                            .getSentFolderName() : "");

                    String displayModeSelection = "";
                    // Only FIRST_CLASS builds a query. Any other mode logs a warning, sets both
                    // stats to 0 and returns without touching the database.
                    switch (displayMode) {
                        case FIRST_CLASS:
                            displayModeSelection = " AND (display_class = ?)";
                            selectionArgs.add(FolderClass.FIRST_CLASS.name());
                            break;
                        default:
                            MLog.warn(MLog.getTag(this),
                                    "asked to compute account statistics for an impossible folder mode "
                                            + displayMode);
                            stats.unreadMessageCount = 0;
                            stats.flaggedMessageCount = 0;
                            return null;
                    }

                    // Negative counters are treated as 0, and the inbox is counted whatever its
                    // display class because of the OR. Example: Inbox unread 3, Sent unread 2,
                    // first-class Archive unread 4, second-class Notes unread 5 gives 3 + 4 = 7.
                    cursor = db
                            .rawQuery(
                                    String.format(
                                            Locale.US,
                                            "SELECT SUM(CASE WHEN unread_count > 0 THEN unread_count ELSE 0 END), "
                                                    + "SUM(CASE WHEN flagged_count > 0 THEN flagged_count ELSE 0 END) FROM Folder "
                                                    + "WHERE (name = ?) OR (name NOT IN (?, ?, ?, ?, ?)%s)",
                                            displayModeSelection),
                                    selectionArgs
                                            .toArray(MessageStore.EMPTY_STRING_ARRAY));

                    // SUM over no matching rows returns NULL, which Cursor.getInt reads as 0.
                    cursor.moveToFirst();
                    stats.unreadMessageCount = cursor.getInt(0);
                    stats.flaggedMessageCount = cursor.getInt(1);
                    return null;
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });

    }

    @Override
    public int getFolderCount() throws MessagingException {
        // Counts all folder rows, with no filter on display class or name.
        return database.execute(false, new DbCallback<Integer>() {
            @Override
            public Integer doDbWork(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                return countFolders(db);
            }

            public Integer countFolders(SQLiteDatabase db) {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT COUNT(*) FROM Folder", null);
                    cursor.moveToFirst();
                    return cursor.getInt(0);
                } finally {
                    Utility.closeQuietly(cursor);
                }
            }
        });
    }

    @Override
    public int getMessagesInFolderCount(String folderName)
            throws MessagingException {
        // -1 is returned if the folder lookup or the count query throws.
        int count = -1;
        try {
            // The folder is opened only to read its id and is closed before the count query runs.
            EasLocalMessageFolder folder = getFolder(folderName);
            folder.open(OpenMode.READ_ONLY);
            // Declared final so the anonymous callback below can capture it.
            final long folderId = folder.getId();
            folder.close();
            count = database.execute(false, new DbCallback<Integer>() {
                @Override
                public Integer doDbWork(SQLiteDatabase db) throws WrappedException,
                        UnavailableStorageException {
                    return countMessagesInFolder(db);
                }

                public Integer countMessagesInFolder(SQLiteDatabase db) {
                    Cursor cursor = null;
                    try {
                        // Unlike getMessageCount, this counts only rows whose FolderId matches,
                        // deleted rows included.
                        cursor = db
                                .rawQuery(
                                        "SELECT COUNT(*) FROM Email where FolderId = ?",
                                        new String[] { String
                                                .valueOf(folderId) });
                        cursor.moveToFirst();
                        return cursor.getInt(0);
                    } finally {
                        Utility.closeQuietly(cursor);
                    }
                }
            });
        } catch (Exception e) {
            // Can't read message count for folder. Default to -1
            MLog.error(TAG, "Error while fetching folder count ");
            e.printStackTrace();
        }
        return count;
    }

    @Override
    public EasLocalMessageFolder getFolder(String name) {
        // The same number array is passed here and in getPersonalNamespaces, so a change to one
        // should be made to both.
        return EasLocalStoreHelper.getOrCreateMessageFolder(name, database,
                new int[] { 2, 3, 4, 5, 6, 12 }, mAccount);
    }

    @Override
    public EasLocalMessageFolder getFolder(String serverId, String name) {
        // Builds a folder from both a server id and a display name through the helper, instead of
        // looking it up by name alone.
        return EasLocalStoreHelper.createMessageFolder(serverId, name,
                database, mAccount);
    }

    @Override
    public List<? extends Folder> getPersonalNamespaces(
            Folder.FolderClass displayClass,
            String[] requiredFlags, boolean forceListAll)
            throws MessagingException {
        // Listing is filtered by display class and required flags unless forceListAll is set; all
        // of this is handled in the helper.
        return EasLocalStoreHelper.listFolders(displayClass, requiredFlags,
                forceListAll, database, new int[] { 2, 3, 4, 5, 6, 12 },
                mAccount);
    }

    @Override
    public IMessage[] searchForMessages(MessageRetrievalListener listener,
            LocalSearch search, int offset, int limit, boolean canSortUnreadFirst)
                    throws MessagingException {
        // queryArgs first receives the folder ids from buildFolderFilter and then the where-clause
        // arguments, which matches the order of the placeholders in the final string.
        StringBuilder query = new StringBuilder();
        List<String> queryArgs = new ArrayList<String>();
        String folderFilter = buildFolderFilter(search, queryArgs);
        SqlQueryBuilder.buildWhereClause(mAccount, search.getConditions(), query, queryArgs,
                search.getRemoteSearch());
        IMessage[] messages;
        // Qualifies EmailId references in the generated where clause with the Email table prefix,
        // so they stay unambiguous in the joined query.
        String extraWhere = SqlQueryBuilder.addPrefixToSelection(
                new String[] { "EmailId" }, "Email.", query.toString());
        // Example: folderFilter " (Folder.FolderId = ?) " and extraWhere "flags LIKE ?" combine
        // into " (Folder.FolderId = ?)  AND (flags LIKE ? )". With an empty folderFilter, only the
        // parenthesized extraWhere remains.
        if (!StringUtils.isNullOrEmpty(extraWhere))
            folderFilter += (StringUtils.isNullOrEmpty(folderFilter) ? "" : " AND ") + "(" + extraWhere + " )";

        String[] bindings = queryArgs.toArray(EMPTY_STRING_ARRAY);

        // Rows marked deleted are always excluded. When unread-first sorting is allowed, the LIKE
        // test evaluates to 0 for messages without SEEN and 1 for the rest, so ascending order
        // puts unread messages first, and each group is newest first.
        String queryString = "SELECT " + GET_MESSAGES_COLS + "FROM Email "
                + "LEFT JOIN Folder ON (Folder.FolderId = Email.FolderId) "
                + "WHERE "
                + ("(deleted = 0)")
                + (!StringUtils.isNullOrEmpty(folderFilter) ? " AND (" + folderFilter + ")"
                        : "") + " ORDER BY " + (canSortUnreadFirst ? " flags like \"%SEEN%\", " : "")
                        + " DateReceived DESC";
        MLog.debug(TAG,"Query = "+queryString);
        for(String str : bindings) {
            MLog.debug(TAG,"selectionArgs = "+str);
        }
        // Paging is done by the helper using limit and offset; the listener passed in is handed on
        // to it.
        messages = EasLocalStoreHelper.getMessages(listener, null, queryString, bindings, true,
                database, mAccount, limit, offset);
        MLog.debug(TAG,"Search results count = "+messages.length);
        return messages;
    }

    /**
     * Build the selection condition for searching messages in folders.
     * 
     * @param search Search parameters
     * @param selectionArgs Output parameter
     */
    private String buildFolderFilter(LocalSearch search,
            List<String> selectionArgs) {
        // With mixed accounts, every placeholder binds this account's inbox id, whatever folder
        // name sits at that position.
        boolean integrate = search.hasMixedAccounts();
        List<String> searchfolderNames = search.getFolders();
        // The unified inbox only searches this account's inbox
        if (search.getAccounts().length == 1
                && search.getAccounts()[0].equals("unified_inbox")) {
            searchfolderNames.clear();
            searchfolderNames.add(mAccount.getInboxFolderName());
        }

        StringBuilder selection = new StringBuilder();
        // Skip empty search parameters
        if (searchfolderNames.size() > 0) {
            selection.append(" (");
        }
        // For each limitation of the search, add the corresponding SQL
        // condition (folders)
        for (int i = 0; i < searchfolderNames.size(); i++) {
            // Add the search requirements to the query
            selection.append("Folder.FolderId = ?");
            // Add OR statements between folder selection conditions
            // (except for the last condition)
            if (i != searchfolderNames.size() - 1) {
                selection.append(" OR ");
            }
            long folderId = 0l;

            // If the search is integrated, use the inbox as the
            // search parameter
            if (integrate) {
                folderId = lookupFolderId(mAccount,
                        mAccount.getInboxFolderName());
            } else {
                // Otherwise, specify the source folder as
                // defined by search
                String folderName = searchfolderNames.get(i);
                // The literal name "Inbox" stands for whatever inbox folder name the account is
                // configured with.
                if (folderName.equals("Inbox")) {
                    folderName = mAccount.getInboxFolderName();
                }
                folderId = lookupFolderId(mAccount, folderName);
            }

            // Add the elements as arguments
            selectionArgs.add(Long.toString(folderId));
        }

        // End the query
        if (searchfolderNames.size() > 0) {
            selection.append(") ");
        }
        return selection.toString();
    }

    // Looks up the folder id through the account's local store; 0 if the folder can't be opened
    private static long lookupFolderId(Account account, String folderName) {
        long folderId = 0l;
        try {
            // Resolves the folder through the account's own local store rather than through this
            // instance. A MessagingException is printed and leaves the id at 0.
            AbstractLocalMessageFolder folder = account
                    .getLocalStore().getFolder(folderName);
            folder.open(Folder.OpenMode.READ_ONLY);
            folderId = folder.getId();
        } catch (MessagingException e) {
            e.printStackTrace();
        }
        return folderId;
    }

    @Override
    public void createFolders(List<AbstractLocalMessageFolder> foldersToCreate, int visibleLimitDefault)
            throws UnavailableStorageException {
        // Folder rows are written by the helper, which applies visibleLimitDefault to the folders
        // it creates.
        EasLocalStoreHelper.createMessageFolders(foldersToCreate, visibleLimitDefault,
                database, mAccount);
    }

    @Override
    public void clear() throws MessagingException {
        // Sizes and counts are only logged before and after so the effect of clearing can be seen;
        // they do not affect the work.
        MLog.info(MLog.getTag(this),
                "Before prune size = " + getSize());

        MLog.info(MLog.getTag(this),
                "After prune / before compaction size = " + getSize());

        MLog.info(MLog.getTag(this),
                "Before clear folder count = " + getFolderCount());
        MLog.info(MLog.getTag(this),
                "Before clear message count = " + getMessageCount());
        MLog.info(MLog.getTag(this),
                "After prune / before clear size = " + getSize());

        database.execute(false, new DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) throws WrappedException,
                    UnavailableStorageException {
                return deleteMessagesAndResetCounts(db);
            }

            public Void deleteMessagesAndResetCounts(SQLiteDatabase db) {
                // Locally created messages are kept
                db.execSQL("DELETE FROM Email WHERE deleted = 0 " +
                        "and uid not like 'Local%'");
                // Unread and flagged counters are zeroed for every folder, because most of the
                // messages they counted were just deleted.
                db.execSQL("update Folder set flagged_count = 0, unread_count = 0");
                return null;
            }
        });
        // Compaction runs after the delete callback has returned, so it works on the
        // already-reduced tables.
        compact();

        MLog.info(MLog.getTag(this),
                "After clear message count = " + getMessageCount());
        MLog.info(MLog.getTag(this),
                "After clear size = " + getSize());

        // Orphan file pruning runs last, after the rows have been deleted and the database
        // compacted.
        pruneOrphanFiles();
    }

}
