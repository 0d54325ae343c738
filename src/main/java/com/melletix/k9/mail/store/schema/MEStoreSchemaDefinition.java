/*
 * Creates the local-store tables for a non-Exchange mail account the first time the database is
 * opened. The database version gates the work, and all tables are created in one transaction that
 * also records version 1.
 */
package com.melletix.k9.mail.store.schema;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;

/**
 * The local store of a mail account that is not an Exchange account: folders, messages, their
 * headers and parts, attachments and the commands waiting for the server.
 */
public class MEStoreSchemaDefinition extends StoreSchemaDefinition {

    /**
     * Stored as the SQLite user version. Raising it without adding steps would make
     * upgradeDatabase try to create tables that already exist.
     */
    private static final int DB_VERSION = 1;

    public MEStoreSchemaDefinition(Account account) {
        super(account);
    }

    @Override
    public void upgradeDatabase(SQLiteDatabase db) {
        // Any database already at version 1 or above is left as it is, so repeated opens do no
        // work.
        if (db.getVersion() >= DB_VERSION) {
            return;
        }
        // If any CREATE fails, endTransaction runs without setTransactionSuccessful and rolls
        // everything back, leaving the version unset so the next open retries.
        db.beginTransaction();
        try {
            // Subfolders point at their parent by id; -1 marks a top-level folder.
            db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY, name TEXT UNIQUE, remote_name TEXT, "
                    + "last_updated INTEGER, unread_count INTEGER DEFAULT 0, flagged_count INTEGER DEFAULT 0, "
                    + "visible_limit INTEGER, status TEXT, push_state TEXT, last_pushed INTEGER, "
                    + "integrate INTEGER, top_group INTEGER, poll_class TEXT, push_class TEXT, display_class TEXT, "
                    + "parent_folder_id INTEGER DEFAULT -1, type INTEGER DEFAULT 0, _order INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY, deleted INTEGER DEFAULT 0, folder_id INTEGER, "
                    + "uid TEXT, subject TEXT, date INTEGER, flags TEXT, sender_list TEXT, to_list TEXT, cc_list TEXT, "
                    + "bcc_list TEXT, reply_to_list TEXT, attachment_count INTEGER DEFAULT 0, internal_date INTEGER, "
                    + "message_id TEXT, preview TEXT, mime_type TEXT)");
            // Speeds lookups of a message by uid, alone or together with folder_id.
            db.execSQL("CREATE INDEX msg_uid ON messages (uid, folder_id)");
            db.execSQL("CREATE TABLE headers (id INTEGER PRIMARY KEY, message_id INTEGER DEFAULT -1, name TEXT, value TEXT)");
            db.execSQL("CREATE TABLE parts (id INTEGER PRIMARY KEY, message_id INTEGER DEFAULT -1, "
                    + "parent_part_id INTEGER DEFAULT -1, store_data TEXT, mime_type_and_subtype TEXT, "
                    + "size INTEGER DEFAULT -1, name TEXT, content_encoding TEXT, content_disposition TEXT, "
                    + "content_id TEXT, content_type_params TEXT, content_uri TEXT, small_content BLOB)");
            // Stands apart from the message tables and is keyed by its own id.
            db.execSQL("CREATE TABLE attachment_provider (id INTEGER PRIMARY KEY, path TEXT, mime TEXT, name TEXT, size INTEGER)");
            db.execSQL("CREATE TABLE pending_commands (id INTEGER PRIMARY KEY, command TEXT, arguments TEXT, "
                    + "controler_type INTEGER DEFAULT 1, retries INTEGER DEFAULT 1)");
            // Recorded inside the transaction, so the version and the tables are committed
            // together.
            db.setVersion(DB_VERSION);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
