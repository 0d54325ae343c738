package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maintains the link rows between contacts and categories. Category rows are shared and looked up
 * by name.
 */
public class ContactCategoriesDbManager {

	private static final String[] columns = { "ContactCategories.CategoryId",
			"ContactCategories.Contactid" };

	private static void insertContactCategory(SQLiteDatabase database,
			Contact contact, Category category) {
		// Saving first maps the category onto an existing row with the same name or creates one,
		// so the link always uses a stored CategoryId.
		CategoryDbManager.saveCategory(database, category);
		ContentValues values = new ContentValues();
		values.put("CategoryId", category.getCategoryId());
		values.put("Contactid", contact.getContactId());
		database.insert("ContactCategories", null, values);
	}

	public static void saveContactCategories(SQLiteDatabase database,
			Contact contact) {
		// Links are replaced wholesale. Categories no longer linked keep their Category row.
		deleteContactCategories(database, contact);
		for (Category category : contact.getContactCategories()) {
			insertContactCategory(database, contact, category);
		}
	}

	public static ArrayList<Category> getContactCategories(
			SQLiteDatabase database, final Contact contact) {
		// The ids are fetched in batches of ten inside CategoryDbManager.
		return CategoryDbManager.getCategoriesByIds(database,
				getCategoryIds(database, contact));
	}

	private static List<Long> getCategoryIds(SQLiteDatabase database,
			Contact contact) {
		// The set collapses duplicate category ids, so the order of the returned ids is not
		// defined.
		Set<Long> ids = new HashSet<Long>();
		Cursor cursor = null;

		try {
			SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables("ContactCategories");
			cursor = qBuilder.query(database, columns,
					"ContactId = ?",
					new String[] { "" + contact.getContactId() }, null, null,
					null);
			while (cursor.moveToNext()) {
				ids.add(cursor.getLong(0));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return new ArrayList<Long>(ids);
	}

	public static final void deleteContactCategories(SQLiteDatabase database,
			Contact contact) {
		database.delete("ContactCategories",
				"ContactCategories.Contactid = ?",
				new String[] { "" + contact.getContactId() });
	}
}
