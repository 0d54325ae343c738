package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the CalendarCategories link rows between a calendar and its categories.
 */
public class CalendarCategoriesDbManager {

    /** Replaces every link of the calendar, saving each category first so the link gets its id. */
    public static void saveCategories(SQLiteDatabase db, Calendar calendar) {
        deleteCategories(db, calendar);
        for (Category category : calendar.getCalendarCategories()) {
            CategoryDbManager.saveCategory(db, category);
            ContentValues values = new ContentValues();
            values.put("CategoryId", category.getCategoryId());
            values.put("CalendarId", calendar.getCalendarId());
            db.insert("CalendarCategories", null, values);
        }
    }

    public static List<Category> getCategories(SQLiteDatabase db, Calendar calendar) {
        List<Long> ids = new ArrayList<Long>();
        Cursor cursor = db.query("CalendarCategories", new String[] { "CategoryId" }, "CalendarId = ?",
                new String[] { "" + calendar.getCalendarId() }, null, null, null);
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
        db.delete("CalendarCategories", "CalendarId = ?", new String[] { "" + calendar.getCalendarId() });
    }
}
