/*
 * Brings an account's SQLite store up to schema version 55 in one call to upgradeDatabase. A store
 * at version 0 first gets its base tables created from scratch; then a chain of steps, each
 * guarded by getVersion() being below a threshold (45, 46, 48, 49, 50, 51, 52, 55), drops and
 * recreates tables or alters them. The steps never write the version on success, so every step
 * above the starting version runs in order. A failed step's handler sets the version to 0, which
 * makes every remaining step run too. After the chain the version is stamped to 55, and for a
 * store that started above 0 and ended with no reset, contacts, calendars, notes or tasks are
 * refreshed through the account's command manager, according to flags the steps raised.
 */
package com.melletix.k9.mail.store.schema;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.controller.ActionsListener;

import pl.meldetro.contrib.k9.provider.AttachmentProvider;

/**
 * Overrides only upgradeDatabase and keeps no state of its own; the account it routes refreshes to
 * and the columnExists check both come from StoreSchemaDefinition or above.
 */
public class EAStoreSchemaDefinition extends StoreSchemaDefinition {

    /**
     * Passes the account straight to StoreSchemaDefinition; upgradeDatabase later uses the
     * inherited account for its UUID and folder names when it asks for refreshes.
     */
    public EAStoreSchemaDefinition(Account account) {
        super(account);
    }

    /**
     * Expects an open, writable database whose stored version is the starting point. The version
     * is read again at each step instead of being cached, which is what lets one step's reset to 0
     * pull every later step into the run. The method returns normally only when the final version
     * equals 55, and it reports failure by throwing java.lang.Error, which callers that catch
     * Exception do not intercept.
     */
    @Override
    public void upgradeDatabase(SQLiteDatabase db) {
        // Raised by the < 46 step, which drops the contact tables, and by the < 48 step when that
        // step adds the missing Folder._order column; it is read only after the version is
        // stamped.
        boolean contactsNeedSync = false;
        // Raised by the < 49 step, which rebuilds the calendar tables, and by the < 50 step when
        // that step adds Folder._order.
        boolean calendarNeedSync = false;
        // Raised only when the < 51 step has created all three note tables.
        boolean notesNeedSync = false;
        // Raised only when the < 52 step has rebuilt all three task tables.
        boolean taskNeedSync = false;
        // Target version written after the chain. A store already at 55 skips every step. A store
        // at 53 or 54 runs only the step guarded by < 55, and one at 47 starts with the < 48 step,
        // since no step uses 47, 53 or 54 as its threshold.
        final int DB_VERSION = 55;
        // Logs the starting and target versions, for example "Upgrading database from version 47
        // to version 55". The two literals are joined before formatting, so the format string
        // holds both %d placeholders.
        MLog.info(MLog.getTag(this), String.format("Upgrading database from version %d" + " to version %d", db.getVersion(), DB_VERSION));
        // Runs before the try block, so any exception it throws leaves the method before any step
        // runs, with the version untouched and without the outer handler's log line.
        AttachmentProvider.init(K9.app);
        // The outer handler sees only SQLiteException thrown outside the per-step handlers, such
        // as one from the version-0 branch, which has no handler of its own. Failures inside a
        // step are absorbed by that step's catch, and the chain of checks goes on.
        try {

            // Runs for a new store and for one that an earlier failed call left at version 0.
            // Because 0 is below every later threshold, all later steps run as well. So Contact
            // and Contacts2 made here are dropped by the < 46 step; Recurrence, Calendar, the
            // exception and attendee tables and MeetingRequest by the < 49 step; and Task and
            // TaskCategories by the < 52 step. The later definitions are what a fresh store ends
            // with.
            if (db.getVersion() == 0) {

                // Each table is dropped before it is created, so CREATE TABLE does not fail with
                // "table already exists" on a file that holds tables while reporting version 0;
                // any rows already in those tables are discarded.
                db.execSQL("DROP TABLE IF EXISTS pending_commands");
                // id INTEGER PRIMARY KEY is SQLite's rowid alias, so inserts that leave it null
                // get a fresh id. Later steps add controler_type (< 46) and retries (< 55) with
                // ALTER TABLE, giving the full column set id, command, arguments, controler_type,
                // retries.
                db.execSQL("CREATE TABLE pending_commands (" +"id INTEGER PRIMARY KEY, " + "command TEXT, " + "arguments TEXT"+ ")");

                db.execSQL("DROP TABLE IF EXISTS Category;");
                // CategoryId is the key that the ContactCategories, TaskCategories,
                // CalendarCategories, ExceptionCategories and NoteCategories pair tables
                // reference.
                db.execSQL("CREATE TABLE Category( " +
                        " CategoryId INTEGER NOT NULL, " +
                        " Name TEXT, " +
                        " CONSTRAINT id PRIMARY KEY (CategoryId), " +
                        " CONSTRAINT CategoryId UNIQUE (CategoryId)); ");

                db.execSQL("DROP TABLE IF EXISTS Contact;");
                // Integer columns here and in most tables below default to -1, so a row inserted
                // without, say, Birthday or HomeAddressId holds -1 there, while TEXT and blob
                // columns without a default hold NULL. The Contacts2 foreign key exists only in
                // this definition; the < 46 rebuild leaves it out.
                db.execSQL("CREATE TABLE Contact( " +
                        " ContactId INTEGER NOT NULL, " +
                        " Contacts2Id INTEGER NOT NULL, " +
                        " Alias TEXT, " +
                        " Anniversary INTEGER DEFAULT -1, " +
                        " AssistantName TEXT, " +
                        " AssistantPhoneNumber TEXT, " +
                        " Birthday INTEGER DEFAULT -1, " +
                        " Body blob, " +
                        " BusinessAddressId INTEGER DEFAULT -1, " +
                        " BusinessPhoneNumber TEXT, " +
                        " Business2PhoneNumber TEXT, " +
                        " CarPhoneNumber TEXT, " +
                        " CompanyName TEXT, " +
                        " Department TEXT, " +
                        " Email1Address TEXT, " +
                        " Email2Address TEXT, " +
                        " Email3Address TEXT, " +
                        " FileAs TEXT, " +
                        " FirstName TEXT, " +
                        " HomeAddressId INTEGER DEFAULT -1, " +
                        " HomeFaxNumber TEXT, " +
                        " HomePhoneNumber TEXT, " +
                        " Home2PhoneNumber TEXT, " +
                        " JobTitle TEXT, " +
                        " LastName TEXT, " +
                        " MiddleName TEXT, " +
                        " MobilePhoneNumber TEXT, " +
                        " OfficeLocation TEXT, " +
                        " OtherAddressId INTEGER DEFAULT -1, " +
                        " PagerNumber TEXT, " +
                        " Picture TEXT, " +
                        " RadioPhoneNumber TEXT, " +
                        " Spouse TEXT, " +
                        " Suffix TEXT, " +
                        " Title TEXT, " +
                        " WebPage TEXT, " +
                        " WeightedRank INTEGER DEFAULT -1, " +
                        " YomiCompanyName TEXT, " +
                        " YomiFirstName TEXT, " +
                        " YomiLastName TEXT, " +
                        " CONSTRAINT Key1 PRIMARY KEY (ContactId), " +
                        " CONSTRAINT Contactid UNIQUE (ContactId), " +
                        " CONSTRAINT Contacts2Relationship FOREIGN KEY (Contacts2Id) REFERENCES Contacts2 (Contacts2Id)); ");

                // Rows are linked to contacts only through the ContactAddresses pair table, whose
                // foreign key references AddressId.
                db.execSQL("DROP TABLE IF EXISTS Address;");
                db.execSQL("CREATE TABLE Address( " +
                        " AddressId INTEGER NOT NULL, " +
                        " Street TEXT, " +
                        " PostalCode TEXT, " +
                        " City smallint, " +
                        " Country TEXT, " +
                        " State TEXT, " +
                        " CONSTRAINT Key2 PRIMARY KEY (AddressId), " +
                        " CONSTRAINT AddressId UNIQUE (AddressId)); ");

                db.execSQL("DROP TABLE IF EXISTS Children;");
                // Child rows carry no contact id; the link to a contact is a row in
                // ContactChildrens.
                db.execSQL("CREATE TABLE Children( " +
                        " ChildrenId INTEGER NOT NULL, " +
                        " Child TEXT, " +
                        " CONSTRAINT Key3 PRIMARY KEY (ChildrenId), " +
                        " CONSTRAINT ChildrenId UNIQUE (ChildrenId));  ");

                db.execSQL("DROP TABLE IF EXISTS ContactChildrens;");
                // The composite primary key allows each (ChildrenId, Contactid) pair only once.
                // SQLite checks the two foreign keys only when foreign-key enforcement is switched
                // on for the connection, and nothing in this method switches it on.
                db.execSQL("CREATE TABLE ContactChildrens( " +
                        " ChildrenId INTEGER NOT NULL, " +
                        " Contactid INTEGER NOT NULL, " +
                        " CONSTRAINT Key4 PRIMARY KEY (ChildrenId,Contactid), " +
                        " CONSTRAINT Relationship1 FOREIGN KEY (ChildrenId) REFERENCES Children (ChildrenId), " +
                        " CONSTRAINT Relationship2 FOREIGN KEY (Contactid) REFERENCES Contact (ContactId)); ");

                db.execSQL("DROP TABLE IF EXISTS Contacts2;");
                // A fresh run keeps this table only until the < 46 step, which drops it and
                // carries the same columns on Contact instead; no later step recreates it.
                db.execSQL("CREATE TABLE Contacts2( " +
                        " Contacts2Id INTEGER NOT NULL, " +
                        " CustomerId TEXT, " +
                        " GovernmentId TEXT, " +
                        " IMAddress TEXT, " +
                        " IMAddress2 TEXT, " +
                        " IMAddress3 TEXT, " +
                        " ManagerName TEXT, " +
                        " CompanyMainPhone TEXT, " +
                        " AccountName TEXT, " +
                        " NickName TEXT, " +
                        " MMS TEXT, " +
                        " CONSTRAINT Key5 PRIMARY KEY (Contacts2Id), " +
                        " CONSTRAINT Contacts2Id UNIQUE (Contacts2Id)); ");

                db.execSQL("DROP TABLE IF EXISTS ContactAddresses;");
                // Each (Contactid, AddressId) pair may appear once, so one contact can hold
                // several addresses and one address can serve several contacts.
                db.execSQL("CREATE TABLE ContactAddresses( " +
                        " Contactid INTEGER NOT NULL, " +
                        " AddressId INTEGER NOT NULL, " +
                        " CONSTRAINT Key6 PRIMARY KEY (Contactid,AddressId), " +
                        " CONSTRAINT Relationship5 FOREIGN KEY (Contactid) REFERENCES Contact (ContactId), "+
                        " CONSTRAINT Relationship6 FOREIGN KEY (AddressId) REFERENCES Address (AddressId)); ");

                db.execSQL("DROP TABLE IF EXISTS ContactCategories;");
                // Same pair pattern as ContactAddresses, linking contacts to categories.
                db.execSQL("CREATE TABLE ContactCategories( " +
                        " CategoryId INTEGER NOT NULL, " +
                        " Contactid INTEGER NOT NULL, " +
                        " CONSTRAINT Key7 PRIMARY KEY (CategoryId,Contactid), " +
                        " CONSTRAINT Relationship7 FOREIGN KEY (CategoryId) REFERENCES Category (CategoryId), " +
                        " CONSTRAINT Relationship8 FOREIGN KEY (Contactid) REFERENCES Contact (ContactId)); ");

                db.execSQL("DROP TABLE IF EXISTS Task;");
                // RecurrenceId is NOT NULL with no default, so every insert must supply a value or
                // fail with a constraint error. ReminderSet and Complete are declared boolean,
                // which SQLite, having no boolean type, gives numeric affinity.
                db.execSQL("CREATE TABLE Task( " +
                        " TaskId INTEGER NOT NULL, " +
                        " DateCompleted INTEGER DEFAULT -1, " +
                        " DueDate INTEGER DEFAULT -1, " +
                        " Importance INTEGER DEFAULT -1, " +
                        " OrdinalDate INTEGER DEFAULT -1, " +
                        " ReminderSet boolean, " +
                        " ReminderTime INTEGER DEFAULT -1, " +
                        " Sensitivity INTEGER DEFAULT -1, " +
                        " StartDate INTEGER DEFAULT -1, " +
                        " Subject TEXT, " +
                        " SubOrdinalDate TEXT, " +
                        " UtcDueDate INTEGER DEFAULT -1, " +
                        " UtcStartDate INTEGER DEFAULT -1, " +
                        " RecurrenceId INTEGER NOT NULL, " +
                        " Complete boolean, " +
                        " Body blob, " +
                        " CONSTRAINT Key8 PRIMARY KEY (TaskId), " +
                        " CONSTRAINT TaskId UNIQUE (TaskId)); ");

                db.execSQL("DROP TABLE IF EXISTS TaskCategories;");
                db.execSQL("CREATE TABLE TaskCategories( " +
                        " CategoryId INTEGER NOT NULL, " +
                        " TaskId INTEGER NOT NULL, " +
                        " CONSTRAINT Key9 PRIMARY KEY (CategoryId, TaskId), " +
                        " CONSTRAINT Relationship9 FOREIGN KEY (CategoryId) REFERENCES Category (CategoryId), " +
                        " CONSTRAINT Relationship10 FOREIGN KEY (TaskId) REFERENCES Task (TaskId)); ");

                db.execSQL("DROP TABLE IF EXISTS Recurrence;");
                // Every column except the key defaults to -1, and isLeapMonth has none. Task and
                // Calendar rows carry a RecurrenceId, but neither table declares a foreign key to
                // this one.
                db.execSQL("CREATE TABLE Recurrence( " +
                        " RecurrenceId INTEGER NOT NULL, " +
                        " Type INTEGER DEFAULT -1, " +
                        " Start INTEGER DEFAULT -1, " +
                        " Until INTEGER DEFAULT -1, " +
                        " Occurrences INTEGER DEFAULT -1, " +
                        " Interval INTEGER DEFAULT -1, " +
                        " DayOfMonth INTEGER DEFAULT -1, " +
                        " DayOfWeek INTEGER DEFAULT -1, " +
                        " DeadOccur INTEGER DEFAULT -1, " +
                        " WeekOfMonth INTEGER DEFAULT -1, " +
                        " MonthOfYear INTEGER DEFAULT -1, " +
                        " Regenerate INTEGER DEFAULT -1, " +
                        " CalendarType INTEGER DEFAULT -1, " +
                        " isLeapMonth boolean, " +
                        " FirstDayOfWeek INTEGER DEFAULT -1, " +
                        " CONSTRAINT Key10 PRIMARY KEY (RecurrenceId), " +
                        " CONSTRAINT RecurrenceId UNIQUE (RecurrenceId)); ");

                db.execSQL("DROP TABLE IF EXISTS Calendar;");
                // CalendarId is the integer key, while UID, SUID and FolderId are TEXT. The < 49
                // step recreates this table with the identical column list, which empties it.
                db.execSQL("CREATE TABLE Calendar( " +
                        " BusyStatus INTEGER DEFAULT -1, " +
                        " CalendarId INTEGER NOT NULL, " +
                        " AllDayEvent boolean, " +
                        " Body blob, " +
                        " DisallowNewTimeProposal boolean, " +
                        " EndTime INTEGER DEFAULT -1, " +
                        " Location TEXT, " +
                        " MeetingStatus INTEGER DEFAULT -1, " +
                        " DtStamp INTEGER DEFAULT -1, " +
                        " AppointmentReplyTime INTEGER DEFAULT -1, " +
                        " NativeBodyType INTEGER DEFAULT -1, " +
                        " OnlineMeetingConfLink TEXT, " +
                        " OnlineMeetingExternalLink TEXT, " +
                        " OrganizerEmail TEXT, " +
                        " OrganizerName TEXT, " +
                        " Reminder INTEGER DEFAULT -1, " +
                        " RecurrenceId INTEGER NOT NULL, " +
                        " ResponseRequested boolean, " +
                        " ResponseType INTEGER DEFAULT -1, " +
                        " Sensitivity INTEGER DEFAULT -1, " +
                        " StartTime INTEGER DEFAULT -1, " +
                        " Subject TEXT, " +
                        " Timezone TEXT, " +
                        " UID TEXT, " +
                        " FolderId TEXT, " +
                        " SUID TEXT, " +
                        " CONSTRAINT Key11 PRIMARY KEY (CalendarId), " +
                        " CONSTRAINT CalendarId UNIQUE (CalendarId)); ");

                db.execSQL("DROP TABLE IF EXISTS CalendarCategories;");
                db.execSQL("CREATE TABLE CalendarCategories( " +
                        " CategoryId INTEGER NOT NULL, " +
                        " CalendarId INTEGER NOT NULL, " +
                        " CONSTRAINT Key12 PRIMARY KEY (CategoryId,CalendarId), " +
                        " CONSTRAINT Relationship13 FOREIGN KEY (CategoryId) REFERENCES Category (CategoryId), " +
                        " CONSTRAINT Relationship14 FOREIGN KEY (CalendarId) REFERENCES Calendar (CalendarId)); ");

                db.execSQL("DROP TABLE IF EXISTS Exception;");
                // Exception rows reach a calendar entry only through CalendarExceptions pairs, and
                // they keep their own categories and attendees through ExceptionCategories and
                // ExceptionAttendies.
                db.execSQL("CREATE TABLE Exception( " +
                        " ExceptionId INTEGER NOT NULL, " +
                        " Deleted INTEGER DEFAULT -1, " +
                        " ExceptionStartTime INTEGER DEFAULT -1, " +
                        " Subject TEXT, " +
                        " StartTime INTEGER DEFAULT -1, " +
                        " EndTime INTEGER DEFAULT -1, " +
                        " Body blob, " +
                        " Location TEXT, " +
                        " Sensitivity INTEGER DEFAULT -1, " +
                        " BusyStatus INTEGER DEFAULT -1, " +
                        " AllDayEvent boolean, " +
                        " Reminder INTEGER DEFAULT -1, " +
                        " DtStamp INTEGER DEFAULT -1, " +
                        " MeetingStatus INTEGER DEFAULT -1, " +
                        " AppointmentReplyTime INTEGER DEFAULT -1, " +
                        " ResponseType INTEGER DEFAULT -1, " +
                        " OnlineMeetingConfLink TEXT, " +
                        " OnlineMeetingExternalLink TEXT, " +
                        " CONSTRAINT Key13 PRIMARY KEY (ExceptionId), " +
                        " CONSTRAINT ExceptionId UNIQUE (ExceptionId)); ");

                db.execSQL("DROP TABLE IF EXISTS ExceptionCategories;");
                db.execSQL("CREATE TABLE ExceptionCategories( " +
                        " CategoryId INTEGER NOT NULL, " +
                        " ExceptionId INTEGER NOT NULL, " +
                        " CONSTRAINT Key14 PRIMARY KEY (CategoryId,ExceptionId), " +
                        " CONSTRAINT Relationship15 FOREIGN KEY (CategoryId) REFERENCES Category (CategoryId), " +
                        " CONSTRAINT Relationship16 FOREIGN KEY (ExceptionId) REFERENCES Exception (ExceptionId)); ");

                db.execSQL("DROP TABLE IF EXISTS CalendarExceptions;");
                db.execSQL("CREATE TABLE CalendarExceptions( " +
                        " ExceptionId INTEGER NOT NULL, " +
                        " CalendarId INTEGER NOT NULL, " +
                        " CONSTRAINT Key15 PRIMARY KEY (ExceptionId,CalendarId), " +
                        " CONSTRAINT Relationship17 FOREIGN KEY (ExceptionId) REFERENCES Exception (ExceptionId), " +
                        " CONSTRAINT Relationship18 FOREIGN KEY (CalendarId) REFERENCES Calendar (CalendarId)); ");

                db.execSQL("DROP TABLE IF EXISTS Attendee;");
                // AttendeeId has the primary key constraint only, with no separate UNIQUE; one
                // Attendee row can be paired with several events through CalendarAttendies and
                // ExceptionAttendies.
                db.execSQL("CREATE TABLE Attendee( " +
                        " AttendeeId INTEGER NOT NULL, " +
                        " Email TEXT, " +
                        " Name TEXT, " +
                        " AttendeeStatus INTEGER DEFAULT -1, " +
                        " AttendeeType INTEGER DEFAULT -1, " +
                        " CONSTRAINT Key16 PRIMARY KEY (AttendeeId)); ");

                db.execSQL("DROP TABLE IF EXISTS CalendarAttendies;");
                db.execSQL("CREATE TABLE CalendarAttendies( " +
                        " AttendeeId INTEGER NOT NULL, " +
                        " CalendarId INTEGER NOT NULL, " +
                        " CONSTRAINT Key17 PRIMARY KEY (AttendeeId,CalendarId), " +
                        " CONSTRAINT Relationship19 FOREIGN KEY (AttendeeId) REFERENCES Attendee (AttendeeId), " +
                        " CONSTRAINT Relationship20 FOREIGN KEY (CalendarId) REFERENCES Calendar (CalendarId)); ");

                db.execSQL("DROP TABLE IF EXISTS ExceptionAttendies;");
                db.execSQL("CREATE TABLE ExceptionAttendies( " +
                        " AttendeeId INTEGER NOT NULL, " +
                        " ExceptionId INTEGER NOT NULL, " +
                        " CONSTRAINT Key18 PRIMARY KEY (AttendeeId,ExceptionId), " +
                        " CONSTRAINT Relationship21 FOREIGN KEY (AttendeeId) REFERENCES Attendee (AttendeeId), " +
                        " CONSTRAINT Relationship22 FOREIGN KEY (ExceptionId) REFERENCES Exception (ExceptionId)); ");

                db.execSQL("DROP TABLE IF EXISTS MeetingRequest;");
                // The key is TEXT in this definition. The < 49 step replaces the table with an
                // INTEGER key and adds ServerMeetingRequestId and MeetingRequestClass columns.
                db.execSQL("CREATE TABLE MeetingRequest( " +
                        " MeetingRequestId TEXT NOT NULL, " +
                        " AllDayEvent INTEGER DEFAULT -1, " +
                        " StartTime INTEGER DEFAULT -1, " +
                        " DtStamp INTEGER DEFAULT -1, " +
                        " EndTime INTEGER DEFAULT -1, " +
                        " InstanceType INTEGER DEFAULT -1, " +
                        " Location TEXT, " +
                        " Organizer TEXT, " +
                        " RecurrenceId INTEGER DEFAULT -1, " +
                        " Reminder INTEGER DEFAULT -1, " +
                        " ResponseRequested INTEGER DEFAULT -1, " +
                        " Sensitivity INTEGER DEFAULT -1, " +
                        " BusyStatus INTEGER DEFAULT -1, " +
                        " TimeZone TEXT, " +
                        " GlobalObjId TEXT, " +
                        " DisallowNewTimeProposal INTEGER DEFAULT -1, " +
                        " MeetingMessageType INTEGER DEFAULT -1, " +
                        " CONSTRAINT Key20 PRIMARY KEY (MeetingRequestId), " +
                        " CONSTRAINT MeetingRequestId UNIQUE (MeetingRequestId)); ");

                db.execSQL("DROP TABLE IF EXISTS Email;");
                // deleted defaults to 0 rather than -1. FlagId, Email2Id, MeetingRequestId and
                // FolderId are plain integer columns defaulting to -1, with no declared foreign
                // keys.
                db.execSQL("CREATE TABLE Email( " +
                        " EmailId INTEGER NOT NULL, " +
                        " To_list TEXT, " +
                        " Cc_list TEXT, " +
                        " Bcc_list TEXT, " +
                        " From_list TEXT, " +
                        " Subject TEXT, " +
                        " ReplyTo TEXT, " +
                        " DateReceived INTEGER DEFAULT -1, " +
                        " DisplayTo INTEGER DEFAULT -1, " +
                        " ThreadTopic TEXT, " +
                        " Importance INTEGER DEFAULT -1, " +
                        " Read boolean, " +
                        " ContentClass TEXT, " +
                        " InternetCPID TEXT, " +
                        " NativeBodyType INTEGER DEFAULT -1, " +
                        " MeetingRequestId INTEGER DEFAULT -1, " +
                        " FlagId INTEGER DEFAULT -1, " +
                        " Email2Id INTEGER DEFAULT -1, " +
                        " FolderId INTEGER DEFAULT -1, " +
                        " attachment_count INTEGER DEFAULT -1, " +
                        " attachment_in_signed_part_count INTEGER DEFAULT -1, " +
                        " internal_date INTEGER DEFAULT -1, " +
                        " message_id TEXT, " +
                        " uid TEXT, " +
                        " preview TEXT, " +
                        " mime_type TEXT, " +
                        " flags TEXT, " +
                        " deleted INTEGER default 0, " +
                        " CONSTRAINT Key21 PRIMARY KEY (EmailId), " +
                        " CONSTRAINT EmailId UNIQUE (EmailId)); ");

                db.execSQL("DROP TABLE IF EXISTS Email2;");
                // AccountId is NOT NULL and UNIQUE, so the table holds at most one row per
                // AccountId value, and a second insert with the same value is rejected under
                // SQLite's default conflict handling.
                db.execSQL("CREATE TABLE Email2( " +
                        " Email2Id INTEGER NOT NULL, " +
                        " AccountId TEXT NOT NULL, " +
                        " MeetingRequestId INTEGER DEFAULT -1, " +
                        " UmCallerId TEXT, " +
                        " UmUserNotes TEXT, " +
                        " ConversationId BLOB, " +
                        " ConversationIndex BLOB, " +
                        " LastVerbExecuted INTEGER DEFAULT -1, " +
                        " LastVerbExecutionTime INTEGER DEFAULT -1, " +
                        " ReceivedAsBcc boolean, " +
                        " Sender TEXT, " +
                        " CONSTRAINT Key19 PRIMARY KEY (Email2Id), " +
                        " CONSTRAINT Email2Id UNIQUE (Email2Id), " +
                        " CONSTRAINT AccountId UNIQUE (AccountId)); ");

                db.execSQL("DROP TABLE IF EXISTS Attachment;");
                // Attachment rows join to messages only through the EmailAttachments pair table.
                db.execSQL("CREATE TABLE Attachment( " +
                        " AttachmentId INTEGER NOT NULL, " +
                        " DisplayName TEXT, " +
                        " FileReference TEXT, " +
                        " Method INTEGER DEFAULT -1, " +
                        " EstimatedDataSize INTEGER DEFAULT -1, " +
                        " ContentId TEXT, " +
                        " ContentLocation TEXT, " +
                        " IsInline boolean, " +
                        " UmAttDuration INTEGER DEFAULT -1, " +
                        " UmAttOrder INTEGER DEFAULT -1, " +
                        " CONSTRAINT Key22 PRIMARY KEY (AttachmentId)); ");

                db.execSQL("DROP TABLE IF EXISTS EmailAttachments;");
                // The composite key allows each (AttachmentId, EmailId) pair once, so one email
                // can list several attachments.
                db.execSQL("CREATE TABLE EmailAttachments( " +
                        " AttachmentId INTEGER NOT NULL, " +
                        " EmailId INTEGER NOT NULL, " +
                        " CONSTRAINT Key24 PRIMARY KEY (AttachmentId,EmailId), " +
                        " CONSTRAINT Relationship3 FOREIGN KEY (EmailId) REFERENCES Email (EmailId), " +
                        " CONSTRAINT Relationship4 FOREIGN KEY (AttachmentId) REFERENCES Attachment (AttachmentId));");


                db.execSQL("DROP TABLE IF EXISTS headers");
                // id is a rowid alias; message_id is an unchecked integer defaulting to -1, with
                // no declared link to Email.
                db.execSQL("CREATE TABLE headers (" + "id INTEGER PRIMARY KEY, " + "message_id INTEGER DEFAULT -1, "
                        + "name TEXT, " + "value TEXT" + ")");


                db.execSQL("DROP TABLE IF EXISTS parts");
                // No foreign keys are declared. message_id, parent_part_id and size default to -1
                // when an insert omits them.
                db.execSQL("CREATE TABLE parts (" + "id INTEGER PRIMARY KEY, " + "message_id INTEGER DEFAULT -1,"
                        + "parent_part_id INTEGER DEFAULT -1, " + "store_data TEXT, "
                        + "mime_type_and_subtype TEXT, " + "size INTEGER DEFAULT -1, " + "name TEXT,"
                        + "content_encoding TEXT, " + "content_disposition TEXT, " + "content_id TEXT, "
                        + "content_type_params TEXT, " + "content_uri TEXT," + "small_content BLOB" + ")");

                db.execSQL("DROP TABLE IF EXISTS Flag;");
                // Among the date columns, DueDate is declared TEXT with no default; the others are
                // integers defaulting to -1.
                db.execSQL("CREATE TABLE Flag( " +
                        " FlagId INTEGER NOT NULL, " +
                        " Subject TEXT, " +
                        " Status INTEGER DEFAULT -1, " +
                        " FlagType TEXT, " +
                        " DateCompleted INTEGER DEFAULT -1, " +
                        " CompleteTime INTEGER DEFAULT -1, " +
                        " StartDate INTEGER DEFAULT -1, " +
                        " DueDate TEXT, " +
                        " UtcStartDate INTEGER DEFAULT -1, " +
                        " UtcDueDate INTEGER DEFAULT -1, " +
                        " ReminderSet boolean, " +
                        " ReminderTime INTEGER DEFAULT -1, " +
                        " OrdinalDate INTEGER DEFAULT -1, " +
                        " SubOrdinalDate INTEGER DEFAULT -1, " +
                        " CONSTRAINT Key23 PRIMARY KEY (FlagId), " +
                        " CONSTRAINT FlagId UNIQUE (FlagId)); ");

                db.execSQL("DROP TABLE IF EXISTS Folder;");
                // _order is already present here, so on a fresh run the columnExists checks in the
                // < 48 and < 50 steps find the column and add nothing. flagged_count defaults to
                // 0, and the other defaulted integer columns default to -1.
                db.execSQL("CREATE TABLE Folder( " +
                        " FolderId INTEGER  NOT NULL, " +
                        " ParentFolderId INTEGER DEFAULT -1, " +
                        " name TEXT, " +
                        " last_updated INTEGER DEFAULT -1,  " +
                        " unread_count INTEGER DEFAULT -1,  " +
                        " visible_limit INTEGER DEFAULT -1, " +
                        " status TEXT,  " +
                        " push_state TEXT, " +
                        " last_pushed INTEGER DEFAULT -1,  " +
                        " flagged_count INTEGER default 0,  " +
                        " integrate INTEGER DEFAULT -1,  " +
                        " top_group INTEGER DEFAULT -1,  " +
                        " poll_class TEXT,  " +
                        " push_class TEXT,  " +
                        " display_class TEXT,  " +
                        " remote_name TEXT,  " +
                        " remote_folder_id TEXT,  " +
                        " remote_parent_folder_id TEXT,  " +
                        " folder_type TEXT,  " +
                        " _order INTEGER DEFAULT -1,  " +
                        " CONSTRAINT Key66 PRIMARY KEY (FolderId), " +
                        " CONSTRAINT FolderId UNIQUE (FolderId)););");

                db.execSQL("DROP TABLE IF EXISTS attachment_provider");
                // Only this branch creates the table; no later step alters it.
                db.execSQL("CREATE TABLE attachment_provider (" +
                        "id INTEGER PRIMARY KEY, " +
                        "path TEXT, " +
                        "mime TEXT, " +
                        "name TEXT, " +
                        "size INTEGER)");
            }

            // Each later step repeats one shape: statements in a try, a flag raised at the end,
            // and a catch that resets the version to 0. Here the contact change log is dropped and
            // recreated, so its rows are cleared.
            if (db.getVersion() < 45) {
                try {
                    db.execSQL("DROP TABLE IF EXISTS ContactsChangelog");
                    // Id is a rowid alias, so inserts that omit it get a fresh id; ContactId
                    // defaults to -1 and ChangeType has no default.
                    db.execSQL("CREATE TABLE ContactsChangelog (" +
                            " Id INTEGER PRIMARY KEY, " +
                            "ContactId INTEGER DEFAULT -1, " +
                            " ChangeType INTEGER)");
                    // IF NOT EXISTS leaves an existing index alone. Because SQLite drops a table's
                    // indexes along with the table, the DROP above means this statement creates
                    // the index anew in practice.
                    db.execSQL("CREATE INDEX IF NOT EXISTS " + "contacts_changelog_index ON" + " ContactsChangelog (Id)");

                } catch (SQLiteException e) {
                    // Setting 0 makes every remaining check (< 46 through < 55) true, so the rest
                    // of the chain runs in full; the version-0 creation branch has already been
                    // passed and does not run again in this call. The chain's end then overwrites
                    // this 0 with 55, and realoldVersion reads 0, so no refresh is requested.
                    db.setVersion(0);
                    MLog.error("mySecureMail", "Unable to perform database update to version 45. ContactChangelog not created!");
                    e.printStackTrace();
                }
            }

           // Merges the two contact tables into one wider Contact and adds a controler_type
           // column, defaulting to 1, to pending_commands. The ALTER throws if pending_commands
           // already has controler_type, and any throw in this block goes to the reset below even
           // after the tables have been rebuilt.
           if (db.getVersion() < 46) {
                try {
                    // Dropping both tables discards all stored contacts, and Contacts2 is not
                    // recreated by this or any later step.
                    db.execSQL("DROP TABLE IF EXISTS Contact");
                    db.execSQL("DROP TABLE IF EXISTS Contacts2");
                    // Besides the old Contact columns, this definition holds the former Contacts2
                    // columns plus BusinessFaxNumber, FolderId and UID. FolderId's declared type
                    // String gets NUMERIC affinity under SQLite's type-name rules. Contacts2Id is
                    // still NOT NULL with no default, so inserts must supply it.
                    db.execSQL("CREATE TABLE Contact( " +
                            " ContactId INTEGER NOT NULL, " +
                            " Contacts2Id INTEGER NOT NULL, " +
                            " Alias TEXT, " +
                            " Anniversary INTEGER DEFAULT -1, " +
                            " AssistantName TEXT, " +
                            " AssistantPhoneNumber TEXT, " +
                            " Birthday INTEGER DEFAULT -1, " +
                            " Body blob, " +
                            " BusinessAddressId INTEGER DEFAULT -1, " +
                            " BusinessPhoneNumber TEXT, " +
                            " Business2PhoneNumber TEXT, " +
                            " CarPhoneNumber TEXT, " +
                            " CompanyName TEXT, " +
                            " Department TEXT, " +
                            " Email1Address TEXT, " +
                            " Email2Address TEXT, " +
                            " Email3Address TEXT, " +
                            " FileAs TEXT, " +
                            " FirstName TEXT, " +
                            " HomeAddressId INTEGER DEFAULT -1, " +
                            " HomeFaxNumber TEXT, " +
                            " HomePhoneNumber TEXT, " +
                            " Home2PhoneNumber TEXT, " +
                            " JobTitle TEXT, " +
                            " LastName TEXT, " +
                            " MiddleName TEXT, " +
                            " MobilePhoneNumber TEXT, " +
                            " OfficeLocation TEXT, " +
                            " OtherAddressId INTEGER DEFAULT -1, " +
                            " PagerNumber TEXT, " +
                            " Picture TEXT, " +
                            " RadioPhoneNumber TEXT, " +
                            " Spouse TEXT, " +
                            " Suffix TEXT, " +
                            " Title TEXT, " +
                            " WebPage TEXT, " +
                            " WeightedRank INTEGER DEFAULT -1, " +
                            " YomiCompanyName TEXT, " +
                            " YomiFirstName TEXT, " +
                            " YomiLastName TEXT, " +
                            " CustomerId TEXT, " +
                            " GovernmentId TEXT, " +
                            " IMAddress TEXT, " +
                            " IMAddress2 TEXT, " +
                            " IMAddress3 TEXT, " +
                            " ManagerName TEXT, " +
                            " CompanyMainPhone TEXT, " +
                            " AccountName TEXT, " +
                            " NickName TEXT, " +
                            " MMS TEXT, " +
                            " BusinessFaxNumber TEXT, " +
                            " FolderId String, " +
                            " UID TEXT, " +
                            " CONSTRAINT Key1 PRIMARY KEY (ContactId), " +
                            " CONSTRAINT Contactid UNIQUE (ContactId)); ");

                    //ADD pending command types
                    db.execSQL("ALTER TABLE pending_commands" +
                            " ADD controler_type INTEGER DEFAULT 1");
                    // Sets folder_type on folders whose remote_name is exactly 'OUTBOX', compared
                    // case-sensitively under SQLite's default collation. The < 49 step runs the
                    // same update, which leaves the same values.
                    db.execSQL("UPDATE Folder SET folder_type = '6' WHERE remote_name = 'OUTBOX'");
                    // try to sync them here
                    contactsNeedSync = true;
                } catch (SQLiteException e) {
                    // Same reset as the < 45 handler. contactsNeedSync stays false if the failure
                    // came before its assignment, but the reset already rules out a refresh.
                    db.setVersion(0);
                    MLog.error("mySecureMail", "Unable to perform database update to version 45. ContactChangelog not created!");
                    e.printStackTrace();
                }
            }

            // For a store coming from 46 or 47, this step adds the ordering column; a store
            // already at 48 or higher skips it.
            if (db.getVersion() < 48) {
                try {
                    // The guard is needed because SQLite's ADD of a column that already exists
                    // throws, and stores created at version 0 already have _order.
                    if (!columnExists(db, "Folder", "_order")) {
                        db.execSQL("ALTER TABLE Folder ADD _order INTEGER");
                        // Seeds the new column from the key, so a folder with FolderId 7 gets
                        // _order 7, and sorting by _order matches sorting by FolderId until
                        // something rewrites it.
                        db.execSQL("UPDATE Folder SET _order = FolderId");
                        // try to sync them here
                        contactsNeedSync = true;
                    }
                } catch (SQLiteException e) {
                    // Same reset as the earlier handlers, so the remaining steps all run.
                    db.setVersion(0);
                    MLog.error("mySecureMail", "Unable to perform database update to version 48.");
                    e.printStackTrace();
                }
            }

            // Rebuilds Recurrence, Calendar, CalendarCategories, Exception, ExceptionCategories,
            // CalendarExceptions, Attendee, CalendarAttendies, ExceptionAttendies and
            // MeetingRequest, and adds Reminder and CalendarChangelog, discarding the rows of
            // every table it drops.
            if (db.getVersion() < 49) {
                try {
                    // Recreated with the same columns as the version-0 definition, so the only
                    // effect on an existing store is that its recurrence rows are cleared.
                    db.execSQL("DROP TABLE IF EXISTS Recurrence");
                    db.execSQL("CREATE TABLE Recurrence( " +
                            " RecurrenceId INTEGER NOT NULL, " +
                            " Type INTEGER DEFAULT -1, " +
                            " Start INTEGER DEFAULT -1, " +
                            " Until INTEGER DEFAULT -1, " +
                            " Occurrences INTEGER DEFAULT -1, " +
                            " Interval INTEGER DEFAULT -1, " +
                            " DayOfMonth INTEGER DEFAULT -1, " +
                            " DayOfWeek INTEGER DEFAULT -1, " +
                            " DeadOccur INTEGER DEFAULT -1, " +
                            " WeekOfMonth INTEGER DEFAULT -1, " +
                            " MonthOfYear INTEGER DEFAULT -1, " +
                            " Regenerate INTEGER DEFAULT -1, " +
                            " CalendarType INTEGER DEFAULT -1, " +
                            " isLeapMonth boolean, " +
                            " FirstDayOfWeek INTEGER DEFAULT -1, " +
                            " CONSTRAINT Key10 PRIMARY KEY (RecurrenceId), " +
                            " CONSTRAINT RecurrenceId UNIQUE (RecurrenceId)); ");


                    db.execSQL("DROP TABLE IF EXISTS Calendar");
                    db.execSQL("CREATE TABLE Calendar( " +
                            " BusyStatus INTEGER DEFAULT -1, " +
                            " CalendarId INTEGER NOT NULL, " +
                            " AllDayEvent boolean, " +
                            " Body blob, " +
                            " DisallowNewTimeProposal boolean, " +
                            " EndTime INTEGER DEFAULT -1, " +
                            " Location TEXT, " +
                            " MeetingStatus INTEGER DEFAULT -1, " +
                            " DtStamp INTEGER DEFAULT -1, " +
                            " AppointmentReplyTime INTEGER DEFAULT -1, " +
                            " NativeBodyType INTEGER DEFAULT -1, " +
                            " OnlineMeetingConfLink TEXT, " +
                            " OnlineMeetingExternalLink TEXT, " +
                            " OrganizerEmail TEXT, " +
                            " OrganizerName TEXT, " +
                            " Reminder INTEGER DEFAULT -1, " +
                            " RecurrenceId INTEGER NOT NULL, " +
                            " ResponseRequested boolean, " +
                            " ResponseType INTEGER DEFAULT -1, " +
                            " Sensitivity INTEGER DEFAULT -1, " +
                            " StartTime INTEGER DEFAULT -1, " +
                            " Subject TEXT, " +
                            " Timezone TEXT, " +
                            " UID TEXT, " +
                            " FolderId TEXT, " +
                            " SUID TEXT, " +
                            " CONSTRAINT Key11 PRIMARY KEY (CalendarId), " +
                            " CONSTRAINT CalendarId UNIQUE (CalendarId)); ");

                    db.execSQL("DROP TABLE IF EXISTS CalendarCategories");
                    db.execSQL("CREATE TABLE CalendarCategories( " +
                            " CategoryId INTEGER NOT NULL, " +
                            " CalendarId INTEGER NOT NULL, " +
                            " CONSTRAINT Key12 PRIMARY KEY (CategoryId,CalendarId), " +
                            " CONSTRAINT Relationship13 FOREIGN KEY (CategoryId) REFERENCES Category (CategoryId), " +
                            " CONSTRAINT Relationship14 FOREIGN KEY (CalendarId) REFERENCES Calendar (CalendarId)); ");


                    // Exception and its pair tables come back with their version-0 definitions;
                    // their pair rows are cleared along with the events they pointed to.
                    db.execSQL("DROP TABLE IF EXISTS Exception");
                    db.execSQL("CREATE TABLE Exception( " +
                            " ExceptionId INTEGER NOT NULL, " +
                            " Deleted INTEGER DEFAULT -1, " +
                            " ExceptionStartTime INTEGER DEFAULT -1, " +
                            " Subject TEXT, " +
                            " StartTime INTEGER DEFAULT -1, " +
                            " EndTime INTEGER DEFAULT -1, " +
                            " Body blob, " +
                            " Location TEXT, " +
                            " Sensitivity INTEGER DEFAULT -1, " +
                            " BusyStatus INTEGER DEFAULT -1, " +
                            " AllDayEvent boolean, " +
                            " Reminder INTEGER DEFAULT -1, " +
                            " DtStamp INTEGER DEFAULT -1, " +
                            " MeetingStatus INTEGER DEFAULT -1, " +
                            " AppointmentReplyTime INTEGER DEFAULT -1, " +
                            " ResponseType INTEGER DEFAULT -1, " +
                            " OnlineMeetingConfLink TEXT, " +
                            " OnlineMeetingExternalLink TEXT, " +
                            " CONSTRAINT Key13 PRIMARY KEY (ExceptionId), " +
                            " CONSTRAINT ExceptionId UNIQUE (ExceptionId)); ");

                    db.execSQL("DROP TABLE IF EXISTS ExceptionCategories");
                    db.execSQL("CREATE TABLE ExceptionCategories( " +
                            " CategoryId INTEGER NOT NULL, " +
                            " ExceptionId INTEGER NOT NULL, " +
                            " CONSTRAINT Key14 PRIMARY KEY (CategoryId,ExceptionId), " +
                            " CONSTRAINT Relationship15 FOREIGN KEY (CategoryId) REFERENCES Category (CategoryId), " +
                            " CONSTRAINT Relationship16 FOREIGN KEY (ExceptionId) REFERENCES Exception (ExceptionId)); ");

                    db.execSQL("DROP TABLE IF EXISTS CalendarExceptions");
                    db.execSQL("CREATE TABLE CalendarExceptions( " +
                            " ExceptionId INTEGER NOT NULL, " +
                            " CalendarId INTEGER NOT NULL, " +
                            " CONSTRAINT Key15 PRIMARY KEY (ExceptionId,CalendarId), " +
                            " CONSTRAINT Relationship17 FOREIGN KEY (ExceptionId) REFERENCES Exception (ExceptionId), " +
                            " CONSTRAINT Relationship18 FOREIGN KEY (CalendarId) REFERENCES Calendar (CalendarId)); ");

                    db.execSQL("DROP TABLE IF EXISTS Attendee");
                    db.execSQL("CREATE TABLE Attendee( " +
                            " AttendeeId INTEGER NOT NULL, " +
                            " Email TEXT, " +
                            " Name TEXT, " +
                            " AttendeeStatus INTEGER DEFAULT -1, " +
                            " AttendeeType INTEGER DEFAULT -1, " +
                            " CONSTRAINT Key16 PRIMARY KEY (AttendeeId)); ");

                    db.execSQL("DROP TABLE IF EXISTS CalendarAttendies");
                    db.execSQL("CREATE TABLE CalendarAttendies( " +
                            " AttendeeId INTEGER NOT NULL, " +
                            " CalendarId INTEGER NOT NULL, " +
                            " CONSTRAINT Key17 PRIMARY KEY (AttendeeId,CalendarId), " +
                            " CONSTRAINT Relationship19 FOREIGN KEY (AttendeeId) REFERENCES Attendee (AttendeeId), " +
                            " CONSTRAINT Relationship20 FOREIGN KEY (CalendarId) REFERENCES Calendar (CalendarId)); ");

                    db.execSQL("DROP TABLE IF EXISTS ExceptionAttendies");
                    db.execSQL("CREATE TABLE ExceptionAttendies( " +
                            " AttendeeId INTEGER NOT NULL, " +
                            " ExceptionId INTEGER NOT NULL, " +
                            " CONSTRAINT Key18 PRIMARY KEY (AttendeeId,ExceptionId), " +
                            " CONSTRAINT Relationship21 FOREIGN KEY (AttendeeId) REFERENCES Attendee (AttendeeId), " +
                            " CONSTRAINT Relationship22 FOREIGN KEY (ExceptionId) REFERENCES Exception (ExceptionId)); ");

                    db.execSQL("DROP TABLE IF EXISTS MeetingRequest");
                    // With the key now a single INTEGER primary key column, SQLite treats it as a
                    // rowid alias, so inserts that leave it null get a fresh id; the TEXT
                    // identifier has its own column, ServerMeetingRequestId.
                    db.execSQL("CREATE TABLE MeetingRequest( " +
                            " MeetingRequestId INTEGER NOT NULL, " +
                            " ServerMeetingRequestId TEXT, " +
                            " MeetingRequestClass TEXT, " +
                            " AllDayEvent INTEGER DEFAULT -1, " +
                            " StartTime INTEGER DEFAULT -1, " +
                            " DtStamp INTEGER DEFAULT -1, " +
                            " EndTime INTEGER DEFAULT -1, " +
                            " InstanceType INTEGER DEFAULT -1, " +
                            " Location TEXT, " +
                            " Organizer TEXT, " +
                            " RecurrenceId INTEGER DEFAULT -1, " +
                            " Reminder INTEGER DEFAULT -1, " +
                            " ResponseRequested INTEGER DEFAULT -1, " +
                            " Sensitivity INTEGER DEFAULT -1, " +
                            " BusyStatus INTEGER DEFAULT -1, " +
                            " TimeZone TEXT, " +
                            " GlobalObjId TEXT, " +
                            " DisallowNewTimeProposal INTEGER DEFAULT -1, " +
                            " MeetingMessageType INTEGER DEFAULT -1, " +
                            " CONSTRAINT Key20 PRIMARY KEY (MeetingRequestId), " +
                            " CONSTRAINT MeetingRequestId UNIQUE (MeetingRequestId)); ");

                    db.execSQL("DROP TABLE IF EXISTS Reminder");
                    // New table keyed by ReminderId. CalendarId and AccountId are plain columns
                    // with no foreign keys, and the start and end times default to -1.
                    db.execSQL("CREATE TABLE Reminder( " +
                            " ReminderId INTEGER NOT NULL, " +
                            " CalendarId INTEGER, " +
                            " AccountId TEXT, " +
                            " StartTime INTEGER DEFAULT -1, " +
                            " EndTime INTEGER DEFAULT -1, " +
                            " Organizer TEXT, " +
                            " Subject TEXT, " +
                            " Location TEXT, " +
                            " CONSTRAINT Key25 PRIMARY KEY (ReminderId), " +
                            " CONSTRAINT ReminderId UNIQUE (ReminderId)); ");

                    db.execSQL("DROP TABLE IF EXISTS CalendarChangelog");
                    // Same shape as ContactsChangelog: a key, the changed calendar's id (-1 if
                    // omitted), its SUID and a ChangeType integer.
                    db.execSQL("CREATE TABLE CalendarChangelog(" +
                            " CalendarChangeId INTEGER NOT NULL," +
                            " CalendarId INTEGER DEFAULT -1," +
                            " SUID TEXT, " +
                            " ChangeType INTEGER," +
                            " CONSTRAINT Key26 PRIMARY KEY (CalendarChangeId)," +
                            " CONSTRAINT CalendarChangeId UNIQUE (CalendarChangeId)); ");

                    // The flag is raised before the OUTBOX update, so it is already true if that
                    // update throws; the reset in the catch then rules out the refresh anyway.
                    calendarNeedSync = true;
                    db.execSQL("UPDATE Folder SET folder_type = '6'"
                            +" WHERE remote_name = 'OUTBOX'");

                } catch (SQLiteException e) {
                    // Same reset as the earlier handlers; the note and task steps that follow
                    // still run.
                    db.setVersion(0);
                    MLog.error("mySecureMail", "Unable to perform database update to version 49!");
                    e.printStackTrace();
                }
            }

            // Repeats the < 48 block with a different flag. A store coming from 48 or 49 without
            // _order gets the column here and raises calendarNeedSync. A store that passed through
            // the < 48 step in this same call already has the column, so this step skips.
            if (db.getVersion() < 50) {
                try {
                    if (!columnExists(db, "Folder", "_order")) {
                        db.execSQL("ALTER TABLE Folder ADD _order INTEGER");
                        db.execSQL("UPDATE Folder SET _order = FolderId");
                        // try to sync them here
                        calendarNeedSync = true;
                    }
                } catch (SQLiteException e) {
                    // Same reset as the earlier handlers.
                    db.setVersion(0);
                    MLog.error("mySecureMail", "Unable to perform database update to version 50.");
                    e.printStackTrace();
                }
            }

            // Creates the note table, its category pairs and its change log, each dropped first,
            // so a store that already has them loses their rows.
            if (db.getVersion() < 51) {
                try{
                    db.execSQL("DROP TABLE IF EXISTS Note");
                    db.execSQL("CREATE TABLE Note( " +
                            " NoteId INTEGER NOT NULL, " +
                            " Subject TEXT, " +
                            " Body blob, " +
                            " LastModifiedDate INTEGER DEFAULT -1, " +
                            " MessageClass TEXT, " +
                            " Uid TEXT, " +
                            " FolderId TEXT, " +
                            " CONSTRAINT key27 PRIMARY KEY (NoteId), " +
                            " CONSTRAINT NoteId UNIQUE (NoteId)); ");

                    db.execSQL("DROP TABLE IF EXISTS NoteCategories");
                    db.execSQL("CREATE TABLE NoteCategories( " +
                            " CategoryId INTEGER NOT NULL, " +
                            " NoteId INTEGER NOT NULL, " +
                            " CONSTRAINT key28 PRIMARY KEY (CategoryId, NoteId), " +
                            " CONSTRAINT relationship24 FOREIGN KEY (CategoryId) REFERENCES Category (CategoryId), " +
                            " CONSTRAINT relationship23 FOREIGN KEY (NoteId) REFERENCES Note (NoteId)); ");

                    db.execSQL("DROP TABLE IF EXISTS NoteChangelog");
                    // Same shape as the other change logs, keyed by NoteChangeId, with the note's
                    // id defaulting to -1 and its Uid as TEXT.
                    db.execSQL("CREATE TABLE NoteChangelog(" +
                            " NoteChangeId INTEGER NOT NULL," +
                            " NoteId INTEGER DEFAULT -1," +
                            " Uid TEXT, "  +
                            " ChangeType INTEGER," +
                            " CONSTRAINT Key29 PRIMARY KEY (NoteChangeId)," +
                            " CONSTRAINT NoteChangeId UNIQUE (NoteChangeId)); ");

                    // Being the last statement in the try, this flag is raised only when all three
                    // tables were created.
                    notesNeedSync = true;

                } catch (SQLiteException e){
                    db.setVersion(0);
                    MLog.error("mySecureMail", "Unable to perform database update to version 51!");
                    e.printStackTrace();
                }
            }

            // Recreates Task as in the version-0 branch but with added Uid and FolderId TEXT
            // columns, along with its category pairs and a new TaskChangelog; existing task rows
            // are discarded.
            if (db.getVersion() < 52){
                try{
                    db.execSQL("DROP TABLE IF EXISTS Task");
                    db.execSQL("CREATE TABLE Task( " +
                            " TaskId INTEGER NOT NULL, " +
                            " DateCompleted INTEGER DEFAULT -1, " +
                            " DueDate INTEGER DEFAULT -1, " +
                            " Importance INTEGER DEFAULT -1, " +
                            " OrdinalDate INTEGER DEFAULT -1, " +
                            " ReminderSet boolean, " +
                            " ReminderTime INTEGER DEFAULT -1, " +
                            " Sensitivity INTEGER DEFAULT -1, " +
                            " StartDate INTEGER DEFAULT -1, " +
                            " Subject TEXT, " +
                            " SubOrdinalDate TEXT, " +
                            " UtcDueDate INTEGER DEFAULT -1, " +
                            " UtcStartDate INTEGER DEFAULT -1, " +
                            " RecurrenceId INTEGER NOT NULL, " +
                            " Complete boolean, " +
                            " Body blob, " +
                            " Uid TEXT, " +
                            " FolderId TEXT, " +
                            " CONSTRAINT Key8 PRIMARY KEY (TaskId), " +
                            " CONSTRAINT TaskId UNIQUE (TaskId)); ");

                    db.execSQL("DROP TABLE IF EXISTS TaskCategories");
                    db.execSQL("CREATE TABLE TaskCategories( " +
                            " CategoryId INTEGER NOT NULL, " +
                            " TaskId INTEGER NOT NULL, " +
                            " CONSTRAINT Key9 PRIMARY KEY (CategoryId, TaskId), " +
                            " CONSTRAINT Relationship9 FOREIGN KEY (CategoryId) REFERENCES Category (CategoryId), " +
                            " CONSTRAINT Relationship10 FOREIGN KEY (TaskId) REFERENCES Task (TaskId)); ");

                    db.execSQL("DROP TABLE IF EXISTS TaskChangelog");
                    db.execSQL("CREATE TABLE TaskChangelog(" +
                            " TaskChangeId INTEGER NOT NULL," +
                            " TaskId INTEGER DEFAULT -1," +
                            " Uid TEXT, "  +
                            " ChangeType INTEGER," +
                            " CONSTRAINT Key30 PRIMARY KEY (TaskChangeId)," +
                            " CONSTRAINT NoteChangeId UNIQUE (TaskChangeId)); ");

                    // Last statement of the try, so it is raised only when all three task tables
                    // were rebuilt.
                    taskNeedSync = true;

                } catch (Exception e){
                    db.setVersion(0);
                    MLog.error("mySecureMail", "Unable to perform database update to version 52!");
                    e.printStackTrace();
                }
            }

            // ADD COLUMN fills existing rows with the default, so commands already queued get
            // retries 1. If the column already exists the ALTER throws, and because this is the
            // last step, the reset only changes realoldVersion and so cancels the refreshes.
            if (db.getVersion() <55){
                try{
                    db.execSQL("ALTER TABLE pending_commands ADD retries INTEGER DEFAULT 1");
                } catch (Exception e){
                    db.setVersion(0);
                    MLog.error("mySecureMail", "Unable to perform database update to version 55!");
                    e.printStackTrace();
                }
            }
        } catch (SQLiteException e) {
            // Reached by an SQLiteException from outside the per-step handlers, such as a
            // statement in the version-0 branch. The rethrow below means the stamping and refresh
            // code after the try never runs for this failure.
            MLog.error(MLog.getTag(this), "Exception while upgrading database. Resetting the DB to v0: " + e.getMessage());
            e.printStackTrace();
            // The reset is written before the throw so that a later call reading version 0 takes
            // the creation branch again.
            db.setVersion(0);
            // Wraps the cause in java.lang.Error, keeping the original SQLiteException as its
            // cause.
            throw new Error("Database upgrade failed! Resetting your DB version to 0 to force" + " a full schema recreation.", e);
        }
        // Successful steps never write the version, so this equals the starting version unless the
        // store started at 0 or a step's handler reset it. A store that started at 47 and upgraded
        // cleanly reads 47 here.
        int realoldVersion = db.getVersion();
        // Written unconditionally, even after a step failed and reset the version to 0. The next
        // call then reads 55 and runs no steps at all.
        db.setVersion(DB_VERSION);
        // Refreshes are requested only for stores that started above 0 and ended without a reset;
        // a brand-new store raises every flag during the chain but gets none. Each call looks up
        // the command manager by the account's UUID and passes a listener that overrides nothing,
        // so this method neither waits for nor reacts to the refresh result.
        if (contactsNeedSync && realoldVersion > 0)
            K9.app.getCommandManager(account.getUuid())
                    .refreshContacts(account, account.getContactsFolderName(), new ActionsListener() {});
        // A store at 48 runs the < 49 step, which raises this flag, so refreshCalendars is called
        // with the account's calendar folder name.
        if (calendarNeedSync && realoldVersion > 0)
            K9.app.getCommandManager(account.getUuid())
                    .refreshCalendars(account, account.getCalendarFolderName(), new ActionsListener() {});
        // A store at 50 runs the < 51 and < 52 steps and so gets both a notes refresh and the
        // tasks refresh below; one at 52 gets neither, since only the < 55 step runs.
        if(notesNeedSync && realoldVersion > 0)
            K9.app.getCommandManager(account.getUuid())
                    .refreshNotes(account, account.getNotesFolderName(), new ActionsListener() {});
        // Uses the account's tasks folder name.
        if(taskNeedSync && realoldVersion > 0)
            K9.app.getCommandManager(account.getUuid())
                    .refreshTasks(account, account.getTasksFolderName(), new ActionsListener() {});
        // After the unconditional stamp, this check fails only if setVersion did not take effect.
        // It is the one failure path that throws after the refresh calls have already been issued.
        if (db.getVersion() != DB_VERSION) {
            throw new Error("Database upgrade failed!");

        }
    }
}
