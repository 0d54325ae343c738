/*
 * Maps exchange contacts to rows of the Contact table and back, with each contact's three
 * addresses kept as separate Address rows whose ids sit in the contact row. Public methods wrap
 * the work in LockableDatabase.execute, passing false for reads and true for writes, and hand the
 * SQLiteDatabase to private helpers. Every read goes through query and contactFromCursor, which
 * also pull in addresses, category links and children. Saving and deleting share deleteParts,
 * which clears a stored contact's dependent rows before the contact row is rewritten or removed.
 * Category links and children are delegated to ContactCategoriesDbManager and
 * ContactChildrenDbManager.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Address;
import com.melletix.k9.mail.store.exchange.data.Contact;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores exchange contacts in the Contact table, their addresses in Address (referred to by the
 * three *AddressId columns), and their categories and children through the link managers.
 */
public class ContactsDbManager {

    /**
     * Order is load-bearing: contactFromCursor reads by position.
     */
    private static final String[] CONTACT_PROJECTION = new String[]{
            "ContactId",
            "FolderId",
            "UID",
            "Body",
            "Anniversary",
            "Birthday",
            "BusinessAddressId",
            "HomeAddressId",
            "OtherAddressId",
            "Alias",
            "AssistantName",
            "AssistantPhoneNumber",
            "BusinessPhoneNumber",
            "Business2PhoneNumber",
            "CarPhoneNumber",
            "CompanyName",
            "Department",
            "Email1Address",
            "Email2Address",
            "Email3Address",
            "FileAs",
            "FirstName",
            "HomeFaxNumber",
            "HomePhoneNumber",
            "Home2PhoneNumber",
            "JobTitle",
            "LastName",
            "MiddleName",
            "MobilePhoneNumber",
            "OfficeLocation",
            "PagerNumber",
            "Picture",
            "RadioPhoneNumber",
            "Spouse",
            "Suffix",
            "Title",
            "WebPage",
            "YomiCompanyName",
            "YomiFirstName",
            "YomiLastName",
            "CustomerId",
            "GovernmentId",
            "IMAddress",
            "IMAddress2",
            "IMAddress3",
            "ManagerName",
            "CompanyMainPhone",
            "AccountName",
            "NickName",
            "MMS",
            "BusinessFaxNumber"
    };

    /**
     * Column order must match the indexes loadAddress reads: 0 Street, 1 PostalCode, 2 City, 3
     * Country, 4 State.
     */
    private static final String[] ADDRESS_PROJECTION = new String[]{
            "Street", "PostalCode", "City", "Country", "State"
    };

    /**
     * All contacts, or with a search key those whose names, company or email addresses contain
     * it.
     */
    public static ArrayList<Contact> getContacts(LockableDatabase database, final String searchKey)
            throws UnavailableStorageException {
        // Passes false, as every read-only method in this class does.
        return database.execute(false, new LockableDatabase.DbCallback<ArrayList<Contact>>() {
            @Override
            public ArrayList<Contact> doDbWork(SQLiteDatabase db) {
                // Null and empty keys both skip filtering, so query gets a null selection and
                // returns every row.
                if (searchKey == null || searchKey.length() == 0) {
                    return query(db, null, null);
                }
                // The key is wrapped for a substring match, so "ann" becomes "%ann%" and matches
                // "Joanna". Any % or _ typed by the user also acts as a LIKE wildcard, because the
                // key is not escaped.
                String like = "%" + searchKey + "%";
                // The same pattern is bound to all eight placeholders, one per searched column.
                // SQLite LIKE ignores case for ASCII letters.
                return query(db, "FirstName LIKE ? OR LastName LIKE ? OR MiddleName LIKE ? OR FileAs LIKE ?"
                                + " OR CompanyName LIKE ? OR Email1Address LIKE ? OR Email2Address LIKE ?"
                                + " OR Email3Address LIKE ?",
                        new String[]{like, like, like, like, like, like, like, like});
            }
        });
    }

    /**
     * The stored contact with this id, or null.
     */
    public static Contact getContact(LockableDatabase database, final long contactId)
            throws UnavailableStorageException {
        // Reads the row and all of its dependent data through query. An unknown id gives null
        // rather than an exception.
        return database.execute(false, new LockableDatabase.DbCallback<Contact>() {
            @Override
            public Contact doDbWork(SQLiteDatabase db) {
                // ContactId is the row key, so at most one contact is expected; only the first is
                // used.
                List<Contact> contacts = query(db, "ContactId = ?", new String[]{Long.toString(contactId)});
                return contacts.isEmpty() ? null : contacts.get(0);
            }
        });
    }

    /**
     * Same result as getContact, with the same null for an unknown id.
     */
    public static Contact loadContact(LockableDatabase database, long contactId) throws UnavailableStorageException {
        return getContact(database, contactId);
    }

    public static void saveContacts(LockableDatabase database, final List<Contact> contacts)
            throws UnavailableStorageException {
        // The whole list is saved inside one execute call instead of one call per contact.
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                for (Contact contact : contacts) {
                    saveContact(db, contact);
                }
                return null;
            }
        });
    }

    public static void saveContact(LockableDatabase database, final Contact contact) throws UnavailableStorageException {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                saveContact(db, contact);
                return null;
            }
        });
    }

    /**
     * A contact whose uid is already stored replaces that row; otherwise an id of -1 inserts a new
     * row and any other id updates its row. The contact takes the id of its row.
     */
    static void saveContact(SQLiteDatabase db, Contact contact) {
        // The server uid wins over the local id. An incoming contact that matches a stored uid
        // takes over that row's id, even when the caller passed -1, so a resync updates the row
        // instead of adding a duplicate.
        if (contact.getUid() != null) {
            List<Contact> stored = query(db, "UID = ?", new String[]{contact.getUid()});
            if (!stored.isEmpty()) {
                Contact old = stored.get(0);
                deleteParts(db, old);
                contact.setContactId(old.getContactId());
            }
        }
        // Dependent rows of the row about to be overwritten are removed first. toContentValues
        // below inserts fresh Address rows and new category links and children follow, so without
        // this step the old ones would remain.
        if (contact.getContactId() != -1) {
            List<Contact> stored = query(db, "ContactId = ?", new String[]{Long.toString(contact.getContactId())});
            if (!stored.isEmpty()) {
                deleteParts(db, stored.get(0));
            }
        }
        // Runs after the deletes because it writes new Address rows and needs their ids for the
        // contact row.
        ContentValues values = toContentValues(db, contact);
        // -1 marks a contact without a row. SQLiteDatabase.insert returns -1 on failure, in which
        // case the contact keeps that marker.
        if (contact.getContactId() == -1) {
            contact.setContactId(db.insert("Contact", null, values));
        } else {
            // With the id set, REPLACE overwrites the existing row in place, or inserts one under
            // that id if it is gone.
            values.put("ContactId", contact.getContactId());
            db.replace("Contact", null, values);
        }
        // Links are saved only after the contact has its final id, since they refer to it.
        ContactCategoriesDbManager.saveContactCategories(db, contact);
        // Child ids are reset to -1, the value this class uses for an object with no row yet,
        // because the children's old rows were cleared by deleteParts.
        for (com.melletix.k9.mail.store.exchange.data.Children child : contact.getContactChildren()) {
            child.setChildId(-1);
        }
        ContactChildrenDbManager.saveContactChildren(db, contact);
    }

    /**
     * Deletes the stored contacts with these server ids; unknown ids are skipped.
     */
    public static void deleteContacts(LockableDatabase database, final List<String> uids)
            throws UnavailableStorageException {
        // Several rows may share a uid; each one found is deleted with its parts. A uid with no
        // rows deletes nothing.
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                for (String uid : uids) {
                    // Each matching contact is fully loaded first, because deleteParts needs its
                    // address ids.
                    for (Contact contact : query(db, "UID = ?", new String[]{uid})) {
                        deleteContact(db, contact);
                    }
                }
                return null;
            }
        });
    }

    public static void deleteContact(LockableDatabase database, final Contact contact) throws UnavailableStorageException {
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                deleteContact(db, contact);
                return null;
            }
        });
    }

    /**
     * Removes every contact with its addresses, category links and children.
     */
    public static void clearContacts(LockableDatabase database) throws UnavailableStorageException {
        // Goes contact by contact instead of emptying the table, so each contact's addresses,
        // links and children are removed as well.
        database.execute(true, new LockableDatabase.DbCallback<Void>() {
            @Override
            public Void doDbWork(SQLiteDatabase db) {
                for (Contact contact : query(db, null, null)) {
                    deleteContact(db, contact);
                }
                return null;
            }
        });
    }

    /**
     * Dependent rows go first, while the contact still holds the ids they are found by.
     */
    private static void deleteContact(SQLiteDatabase db, Contact contact) {
        deleteParts(db, contact);
        db.delete("Contact", "ContactId = ?", new String[]{Long.toString(contact.getContactId())});
    }

    /** The rows hanging off a stored contact: addresses, category links and children. */
    private static void deleteParts(SQLiteDatabase db, Contact stored) {
        // Only addresses present on the loaded object are deleted. A contact whose address ids
        // were -1 has nulls here, and nothing is deleted for them.
        for (Address address : new Address[]{stored.getBusinessAddress(), stored.getHomeAddress(),
                stored.getOtherAddress()}) {
            if (address != null) {
                db.delete("Address", "AddressId = ?", new String[]{Long.toString(address.getAddressId())});
            }
        }
        // Removes only the link rows; the shared category rows are left in place.
        ContactCategoriesDbManager.deleteContactCategories(db, stored);
        ContactChildrenDbManager.deleteContactChildren(db, stored);
        db.delete("ContactChildrens", "Contactid = ?", new String[]{Long.toString(stored.getContactId())});
    }

    /**
     * Returns an empty list, never null, when nothing matches. A null selection returns all rows.
     */
    private static ArrayList<Contact> query(SQLiteDatabase db, String selection, String[] args) {
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        // Columns come back in CONTACT_PROJECTION order, which contactFromCursor depends on.
        Cursor cursor = db.query("Contact", CONTACT_PROJECTION, selection, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                contacts.add(contactFromCursor(db, cursor));
            }
        } finally {
            cursor.close();
        }
        return contacts;
    }

    /**
     * Reads by position, so each index must stay in step with CONTACT_PROJECTION. Each contact
     * costs up to three address queries plus the category and child loads.
     */
    private static Contact contactFromCursor(SQLiteDatabase db, Cursor cursor) {
        Contact c = new Contact();
        c.setContactId(cursor.getLong(0));
        c.setFolderId(cursor.getString(1));
        c.setUid(cursor.getString(2));
        c.setBody(cursor.getString(3));
        // A null column and the -1 written for an unset date both map back to null. Any other
        // value is epoch milliseconds.
        c.setAnniversary(!cursor.isNull(4) && cursor.getLong(4) != -1 ? new Date(cursor.getLong(4)) : null);
        c.setBirthday(!cursor.isNull(5) && cursor.getLong(5) != -1 ? new Date(cursor.getLong(5)) : null);
        // An id of -1, or an id whose Address row is gone, gives a null address.
        c.setBusinessAddress(loadAddress(db, cursor.getLong(6)));
        c.setHomeAddress(loadAddress(db, cursor.getLong(7)));
        c.setOtherAddress(loadAddress(db, cursor.getLong(8)));
        c.setAlias(cursor.getString(9));
        c.setAssistantName(cursor.getString(10));
        c.setAssistantPhoneNumber(cursor.getString(11));
        c.setBusinessPhoneNumber(cursor.getString(12));
        c.setBusiness2PhoneNumber(cursor.getString(13));
        c.setCarPhoneNumber(cursor.getString(14));
        c.setCompanyName(cursor.getString(15));
        c.setDepartment(cursor.getString(16));
        c.setEmail1Address(cursor.getString(17));
        c.setEmail2Address(cursor.getString(18));
        c.setEmail3Address(cursor.getString(19));
        c.setFileAs(cursor.getString(20));
        c.setFirstName(cursor.getString(21));
        c.setHomeFaxNumber(cursor.getString(22));
        c.setHomePhoneNumber(cursor.getString(23));
        c.setHome2PhoneNumber(cursor.getString(24));
        c.setJobTitle(cursor.getString(25));
        c.setLastName(cursor.getString(26));
        c.setMiddleName(cursor.getString(27));
        c.setMobilePhoneNumber(cursor.getString(28));
        c.setOfficeLocation(cursor.getString(29));
        c.setPagerNumber(cursor.getString(30));
        c.setPicture(cursor.getString(31));
        c.setRadioPhoneNumber(cursor.getString(32));
        c.setSpouse(cursor.getString(33));
        c.setSuffix(cursor.getString(34));
        c.setTitle(cursor.getString(35));
        c.setWebPage(cursor.getString(36));
        c.setYomiCompanyName(cursor.getString(37));
        c.setYomiFirstName(cursor.getString(38));
        c.setYomiLastName(cursor.getString(39));
        c.setCustomerId(cursor.getString(40));
        c.setGovernmentId(cursor.getString(41));
        c.setIMAddress(cursor.getString(42));
        c.setIMAddress2(cursor.getString(43));
        c.setIMAddress3(cursor.getString(44));
        c.setManagerName(cursor.getString(45));
        c.setCompanyMainPhone(cursor.getString(46));
        c.setAccountName(cursor.getString(47));
        c.setNickName(cursor.getString(48));
        c.setMMS(cursor.getString(49));
        c.setBusinessFaxNumber(cursor.getString(50));
        // Needs the id set above, since the links are looked up by it.
        c.setContactCategories(ContactCategoriesDbManager.getContactCategories(db, c));
        c.setContactChildren(ContactChildrenDbManager.loadContactChildren(db, c));
        return c;
    }

    /** Dates are stored as epoch milliseconds, -1 when unset; a missing address as id -1. */
    private static ContentValues toContentValues(SQLiteDatabase db, Contact c) {
        // Columns are named explicitly, so the order here does not matter, unlike the read
        // projection.
        ContentValues values = new ContentValues();
        values.put("Contacts2Id", -1);
        values.put("FolderId", c.getFolderId());
        values.put("UID", c.getUid());
        values.put("Body", c.getBody());
        // An unset date is stored as -1, which contactFromCursor turns back into null.
        values.put("Anniversary", c.getAnniversary() != null ? c.getAnniversary().getTime() : -1);
        values.put("Birthday", c.getBirthday() != null ? c.getBirthday().getTime() : -1);
        // Each call inserts a new Address row, or yields -1 for a missing address, and the id is
        // stored in the contact row.
        values.put("BusinessAddressId", saveAddress(db, c.getBusinessAddress()));
        values.put("HomeAddressId", saveAddress(db, c.getHomeAddress()));
        values.put("OtherAddressId", saveAddress(db, c.getOtherAddress()));
        values.put("Alias", c.getAlias());
        values.put("AssistantName", c.getAssistantName());
        values.put("AssistantPhoneNumber", c.getAssistantPhoneNumber());
        values.put("BusinessPhoneNumber", c.getBusinessPhoneNumber());
        values.put("Business2PhoneNumber", c.getBusiness2PhoneNumber());
        values.put("CarPhoneNumber", c.getCarPhoneNumber());
        values.put("CompanyName", c.getCompanyName());
        values.put("Department", c.getDepartment());
        values.put("Email1Address", c.getEmail1Address());
        values.put("Email2Address", c.getEmail2Address());
        values.put("Email3Address", c.getEmail3Address());
        values.put("FileAs", c.getFileAs());
        values.put("FirstName", c.getFirstName());
        values.put("HomeFaxNumber", c.getHomeFaxNumber());
        values.put("HomePhoneNumber", c.getHomePhoneNumber());
        values.put("Home2PhoneNumber", c.getHome2PhoneNumber());
        values.put("JobTitle", c.getJobTitle());
        values.put("LastName", c.getLastName());
        values.put("MiddleName", c.getMiddleName());
        values.put("MobilePhoneNumber", c.getMobilePhoneNumber());
        values.put("OfficeLocation", c.getOfficeLocation());
        values.put("PagerNumber", c.getPagerNumber());
        values.put("Picture", c.getPicture());
        values.put("RadioPhoneNumber", c.getRadioPhoneNumber());
        values.put("Spouse", c.getSpouse());
        values.put("Suffix", c.getSuffix());
        values.put("Title", c.getTitle());
        values.put("WebPage", c.getWebPage());
        values.put("YomiCompanyName", c.getYomiCompanyName());
        values.put("YomiFirstName", c.getYomiFirstName());
        values.put("YomiLastName", c.getYomiLastName());
        values.put("CustomerId", c.getCustomerId());
        values.put("GovernmentId", c.getGovernmentId());
        values.put("IMAddress", c.getIMAddress());
        values.put("IMAddress2", c.getIMAddress2());
        values.put("IMAddress3", c.getIMAddress3());
        values.put("ManagerName", c.getManagerName());
        values.put("CompanyMainPhone", c.getCompanyMainPhone());
        values.put("AccountName", c.getAccountName());
        values.put("NickName", c.getNickName());
        values.put("MMS", c.getMMS());
        values.put("BusinessFaxNumber", c.getBusinessFaxNumber());
        return values;
    }

    /**
     * Returns null for any negative id without querying, which covers the -1 written for no
     * address.
     */
    private static Address loadAddress(SQLiteDatabase db, long addressId) {
        if (addressId < 0) {
            return null;
        }
        Cursor cursor = db.query("Address", ADDRESS_PROJECTION, "AddressId = ?",
                new String[]{Long.toString(addressId)}, null, null, null);
        try {
            // A dangling id, whose row has been deleted, is treated the same as no address.
            if (!cursor.moveToNext()) {
                return null;
            }
            Address address = new Address();
            address.setAddressId(addressId);
            address.setStreet(cursor.getString(0));
            address.setPostalCode(cursor.getString(1));
            address.setCity(cursor.getString(2));
            address.setCountry(cursor.getString(3));
            address.setState(cursor.getString(4));
            return address;
        } finally {
            cursor.close();
        }
    }

    /** Inserts the address as a new row and returns its id, or -1 for no address. */
    private static long saveAddress(SQLiteDatabase db, Address address) {
        // -1 is the value loadAddress reads back as no address.
        if (address == null) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put("Street", address.getStreet());
        values.put("PostalCode", address.getPostalCode());
        values.put("City", address.getCity());
        values.put("Country", address.getCountry());
        values.put("State", address.getState());
        // Always inserts, never updates. The address object takes the new id, which deleteParts
        // later uses to remove the row. A failed insert yields -1 and so reads back as no address.
        address.setAddressId(db.insert("Address", null, values));
        return address.getAddressId();
    }
}
