/*
 * Keeps the NoteCategories link table between notes and categories in step with a note's category
 * list. Saving replaces all of a note's links, first storing each category through
 * CategoryDbManager and then linking the id that category holds. Loading collects the distinct
 * linked category ids and resolves them through CategoryDbManager.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Note;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NoteCategoriesDbManager
{
	private static final String[] noteCategoryColumns = new String[] {
        "NoteCategories.CategoryId", "NoteCategories.NoteId",
    };
	
	private static void insertNoteCategory(SQLiteDatabase db, final Note note, final Category cat ){
		CategoryDbManager.saveCategory( db, cat );

        final ContentValues cv = new ContentValues();
        cv.put("CategoryId", cat.getCategoryId());
        cv.put("NoteId", note.getNoteId());
        db.insert("NoteCategories", null, cv);
	}
	
	public static void saveNoteCategories( SQLiteDatabase db, final Note note ){
		// Existing links are removed first, so an empty category list leaves the note with none;
		// duplicate categories in the list produce duplicate link rows.
		deleteNoteCategories(db, note);
		for ( Category cat : note.getNoteCategories() ){
			insertNoteCategory( db, note, cat );
		}
	}
	
	public static ArrayList<Category> loadCategories(SQLiteDatabase db, final Note note) {
        return CategoryDbManager.getCategoriesByIds( db, queryCategoryIds(db, note) );
	}

	private static List<Long> queryCategoryIds(SQLiteDatabase db, Note note) {
		// A set drops duplicate link rows, so each id is resolved once; the returned order follows
		// the set, not the table.
		final Set<Long> result = new HashSet<Long>();

		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables("NoteCategories");

		final Cursor cursor = queryBuilder.query(db, noteCategoryColumns, "NoteId = ?",
				new String[] { "" + note.getNoteId() }, null, null, null);
		try {
			while (cursor.moveToNext()) {
				result.add(cursor.getLong( 0 ));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
        return new ArrayList<Long>( result );
    }

	public static final void deleteNoteCategories(SQLiteDatabase db, final Note note) {
        db.delete("NoteCategories", "NoteCategories.NoteId = ?",
        		new String[] { "" + note.getNoteId() });
    }
}
