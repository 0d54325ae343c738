package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Category;

import java.util.ArrayList;

/**
 * Keeps the CalendarCategories link rows between a calendar item and its categories. Category
 * rows are shared and looked up by name.
 */
public class CalendarCategoriesDbManager {

    /**
     * Replaces every link of the item; each category is saved first so its link has its id.
     */
    public static void saveCategories(SQLiteDatabase db, Calendar calendar) {
        deleteCategories(db, calendar);
        for (Category category : calendar.getCalendarCategories()) {
            CategoryDbManager.saveCategory(db, category);
            ContentValues values = new ContentValues();
            values.put("CategoryId", category.getCategoryId());
            values.put("CalendarId", calendar.getCalendarId());
            db.insertWithOnConflict("CalendarCategories", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public static ArrayList<Category> getCategories(SQLiteDatabase db, Calendar calendar) {
        ArrayList<Long> ids = new ArrayList<Long>();
        Cursor cursor = db.query("CalendarCategories", new String[]{"CategoryId"}, "CalendarId = ?",
                new String[]{Long.toString(calendar.getCalendarId())}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return CategoryDbManager.getCategoriesByIds(db, ids);
    }

    /** Removes only the link rows; the category rows stay. */
    public static void deleteCategories(SQLiteDatabase db, Calendar calendar) {
        db.delete("CalendarCategories", "CalendarId = ?", new String[]{Long.toString(calendar.getCalendarId())});
    }
}
