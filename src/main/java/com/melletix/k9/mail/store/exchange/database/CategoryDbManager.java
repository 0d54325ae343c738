/*
 * Stores categories by name in the Category table and reads them back, either all at once or by a
 * list of ids. saveCategory deduplicates by name: if a stored category has the same name, the
 * given object takes its id and nothing is written. Otherwise the category is inserted when its id
 * is -1, or updated by id. getCategoriesByIds splits the id list into groups of ten and runs one
 * IN query per group.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryDbManager {
    
    private static final String[] columns = { "CategoryId", "Name" };
	
	private static void insertCategory(SQLiteDatabase database, Category category) {
		ContentValues values = new ContentValues();
		values.put("Name", category.getName());
		// insert returns the new row id, or -1 on failure, and that value becomes the category's
		// id.
		category.setCategoryId(database.insert("Category", null, values));
	}
	
	private static void updateCategory(SQLiteDatabase database, Category category) {
		ContentValues values = new ContentValues();
		values.put("Name", category.getName());
		database.update("Category", values, "CategoryId =  ?",
				new String[] { "" + category.getCategoryId() });
	}
	
	public static void saveCategory(SQLiteDatabase database, Category category) {
		// Each save reads the whole table to compare names, so its cost grows with the number of
		// stored categories.
		List<Category> categories = getAllCategories(database);
		for(Category currentCategory : categories) {
			// The name comparison is exact and case sensitive.
			if(currentCategory.getName().equals(category.getName())) {
				category.setCategoryId(currentCategory.getCategoryId());
				return;
			}
		}
		// An id of -1 marks a category not yet stored.
		if (category.getCategoryId() == -1) {
			insertCategory(database, category);
		} else {
			updateCategory(database, category);
		}
	}

	public static ArrayList<Category> getAllCategories(SQLiteDatabase database) {
		ArrayList<Category> categories =
				new ArrayList<Category>();
		
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables("Category");
		
		Cursor cursor = qBuilder.query(database, columns, null, null, null, null, null);
		
		while (cursor.moveToNext()) {
			Category netCategory = new Category();
			netCategory.setCategoryId(cursor.getLong(0));
			netCategory.setName(cursor.getString(1));

			categories.add(netCategory);
		}
		cursor.close();
		return categories;
	}
	
	// Queries in batches of ten ids
	public static ArrayList<Category> getCategoriesByIds(SQLiteDatabase database, List<Long> ids) {
		ArrayList<Category> categories = new ArrayList<Category>();
		
		int toDelete = ids.size();
		// Example: 23 ids give batches starting at 0, 10 and 20, and the last batch holds three
		// placeholders. An empty list runs no query and returns an empty list.
		for(int i = 0; i < toDelete; i += 10) {
			int max = i + 10;
		
			SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
			qBuilder.setTables("Category");
		
			StringBuilder where = new StringBuilder("CategoryId in (");
			List<String> whereArgs = new ArrayList<String>();
			for(int j = i; j < max && j < toDelete; j++) {
				// Because i is a multiple of ten, j % 10 is zero only for the first id of a batch,
				// which is the one that gets no leading comma.
				if((j % 10) != 0) {
					where.append(", ");
				}
				where.append("?");
				whereArgs.add(String.valueOf(ids.get(j)));
			}
			where.append(")");
			Cursor cursor = qBuilder.query(database, columns, where.toString(),
					whereArgs.toArray(new String[whereArgs.size()]), null,
					null, null);
		
			// Results are appended in database order within each batch, not in the order of the
			// given ids.
			while (cursor.moveToNext()) {
				Category netCategory = new Category();
				netCategory.setCategoryId(cursor.getLong(0));
				netCategory.setName(cursor.getString(1));
	
				categories.add(netCategory);
			}
			cursor.close();
		}
		return categories;
	}
	
}
