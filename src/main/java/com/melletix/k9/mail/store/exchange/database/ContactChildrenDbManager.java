/*
 * Stores and reads a contact's children through the ContactChildrens link table, which pairs a
 * ChildrenId with a Contactid. Saving walks the contact's children, saving each child record
 * through ChildrenDbManager before writing or updating its link row. Loading and deleting both
 * first collect the linked child ids with queryChildrenIds, then hand that list to
 * ChildrenDbManager.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Children;
import com.melletix.k9.mail.store.exchange.data.Contact;

import java.util.ArrayList;

public class ContactChildrenDbManager {

    /**
     * Column order matters: queryChildrenIds reads index 0, so ChildrenId must stay first.
     */
    public static final String[] contactChildrenProjection = new String[] {
            "ChildrenId",
            "Contactid"};

    private static void insertContactChildren(final SQLiteDatabase db, final Contact c, final Children cC) {

        // The child record is saved before the link row is built, so getChildId() is read only
        // after ChildrenDbManager.saveChildren has run on it.
        ChildrenDbManager.saveChildren(db, cC);

        ContentValues values = new ContentValues();
        values.put("ChildrenId", cC.getChildId());
        values.put("Contactid", c.getContactId());

        db.insert("ContactChildrens",
                null/*not SQL nullColumnHack*/,
                values);

    }

    private static void updateContactChildren(final SQLiteDatabase db, final Contact c, final Children cC) {

        ChildrenDbManager.saveChildren(db, cC);

        ContentValues values = new ContentValues();
        values.put("ChildrenId", cC.getChildId());
        values.put("Contactid", c.getContactId());

        // The update matches on ChildrenId alone, so the link row for that child is rewritten with
        // the current contact's id.
        db.update("ContactChildrens",
                values,
                "ChildrenId = ?",
                new String[] {"" + cC.getChildId()});
    }

    public static void saveContactChildren(final SQLiteDatabase db, final Contact c) {

        for (Children cC : c.getContactChildren()) {

            // An id of -1 marks a child not stored yet: a child with id -1 takes the insert path,
            // while a child with id 7 updates the link row whose ChildrenId is "7".
            if (cC.getChildId() == -1) {
                insertContactChildren(db, c, cC);
            } else {
                updateContactChildren(db, c, cC);
            }
        }
    }

    public static ArrayList<Children> loadContactChildren(final SQLiteDatabase db, final Contact c) {
        return ChildrenDbManager.getChildrenByIds(db, queryChildrenIds(db, c));
    }

    public static void deleteContactChildren(final SQLiteDatabase db, final Contact c) {

        ChildrenDbManager.deleteChildrenByIds(db, queryChildrenIds(db, c));
    }

    private static ArrayList<Long> queryChildrenIds(final SQLiteDatabase db, final Contact c) {

        ArrayList<Long> r = new ArrayList<Long>();

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("ContactChildrens");

        Cursor cursor = qb.query(db,
                contactChildrenProjection,
                "Contactid = ?",
                new String[] {""+c.getContactId()},
                null,
                null,
                null);

        // Reads column 0, the ChildrenId; an empty cursor gives an empty list.
        while (cursor.moveToNext()) {
            r.add(cursor.getLong(0));
        }

        cursor.close();
        return r;
    }
}
