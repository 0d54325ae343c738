/*
 * Stores Children rows, each holding a single Child string, and reads or deletes them by lists of
 * ids. saveChildren inserts when the id is -1 and takes the new row id; otherwise it updates the
 * row with that id. The read and the delete by ids each build one IN clause with a placeholder per
 * id, passing the ids as bound arguments.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Children;

import java.util.ArrayList;

public class ChildrenDbManager {
    
    private static final String[] columns = { "Children.ChildrenId", "Children.Child" };
	
	private static void insertChildren(SQLiteDatabase database, Children children) {
		ContentValues values = new ContentValues();
		values.put("Child", children.getChild());
		// The row id returned by insert (-1 on failure) becomes the object's id, so a later save
		// updates the row instead of inserting it again.
		children.setChildId(database.insert("Children", null, values));
	}
	
	private static void updateChildren(SQLiteDatabase database, Children children) {
		ContentValues values = new ContentValues();
		values.put("Child", children.getChild());
		database.update("Children", values, "ChildrenId = ?",
				new String[] { "" + children.getChildId() });
	}
	
	public static void saveChildren(SQLiteDatabase database, Children children) {
		if (children.getChildId() == -1) {
			insertChildren(database, children);
		} else {
			updateChildren(database, children);
		}
	}
	
	public static ArrayList<Children> getChildrenByIds(SQLiteDatabase database, ArrayList<Long> ids) {
		ArrayList<Children> childrens =	new ArrayList<Children>();
		
		SQLiteQueryBuilder qBuilder = new SQLiteQueryBuilder();
		qBuilder.setTables("Children");
		
		// Example: ids 4, 9 and 12 give ChildrenId in (?, ?, ?) with the arguments "4", "9" and
		// "12".
		StringBuilder where = new StringBuilder("ChildrenId in (");
		String[] statementRquisites = new String[ids.size()];
		for(int i = 0; i < statementRquisites.length; i++) {
			if(i != 0) {
				where.append(", ");
			}
			where.append("?");
			statementRquisites[i] = "" + String.valueOf(ids.get(i));
		}
		where.append(")");
		Cursor cursor = qBuilder.query(database, columns, where.toString(), statementRquisites, null, null, null);
		
		// Rows come back in database order, not necessarily the order of the ids; ids with no row
		// are simply absent.
		while (cursor.moveToNext()) {
			Children netChildren = new Children();
			netChildren.setChildId(cursor.getLong(0));
			netChildren.setChild((cursor.getString(1)));

			childrens.add(netChildren);
		}
		cursor.close();
		return childrens;
	}
	
	public static void deleteChildrenByIds(SQLiteDatabase database, ArrayList<Long> ids) {
		StringBuilder where =
				new StringBuilder("ChildrenId in (");
		
		String[] statementRquisites = new String[ids.size()];
		for(int i = 0; i < statementRquisites.length; i++) {
			if(i != 0) {
				where.append(", ");
			}
			where.append("?");
			statementRquisites[i] = "" + String.valueOf(ids.get(i));
		}
		where.append(")");
		// All the listed rows are removed in one statement.
		database.delete("Children", where.toString(), statementRquisites);
	}
}
