/*
 * Maintains the TaskCategories link table between tasks and categories. Saving replaces a task's
 * links completely: the existing rows are deleted, then each category is saved through
 * CategoryDbManager so it has an id, and a link row is inserted for it. Reading collects the
 * linked category ids and resolves them to Category objects through CategoryDbManager.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TaskCategoriesDbManager {

	private static final String[] taskCategoryColumns = new String[] { 
		"TaskCategories.CategoryId", "TaskCategories.TaskId" };
	
	private static void linkCategory(SQLiteDatabase db, Task task,
			Category category) {
		// The category is saved first so that getCategoryId holds the value written into the link
		// row.
		CategoryDbManager.saveCategory(db, category);

		ContentValues cv = new ContentValues();
		cv.put("CategoryId", category.getCategoryId());
		cv.put("TaskId", task.getTaskId());
		db.insert("TaskCategories", null, cv);
	}
	
	/**
	 * Deleting first means a category dropped from the task loses its link, and a category that is
	 * kept is not linked twice.
	 */
	public static void saveTaskCategories(SQLiteDatabase db, Task task) {
		// make sure we don't have any categories linked to this task

		TaskCategoriesDbManager.deleteTaskCategories(db, task);

		// now link any categories from task to task_id
		for (Category category : task.getTaskCategories()) {
			linkCategory(db, task, category);
		}
	}
	public static ArrayList<Category> getTaskCategories(SQLiteDatabase db,
			Task task) {
		ArrayList<Long> categoryIds = queryCategoryIds(db, task);
		
		return CategoryDbManager.getCategoriesByIds(db, categoryIds);
	}
	
	private static ArrayList<Long> queryCategoryIds(SQLiteDatabase db, Task task) {
		// The set drops duplicate ids when the same category is linked more than once.
		Set<Long> categoryIds = new HashSet<Long>();
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("TaskCategories");

		Cursor cursor = qb.query(db, taskCategoryColumns, "TaskId = ?", 
				new String[] { "" + task.getTaskId() }, null, null, null);
		
		try {
			while (cursor.moveToNext()) {
				categoryIds.add(cursor.getLong(0));
			}
		} finally {
			if ( cursor != null )
				cursor.close();	
		}
		
		// The returned ids follow HashSet iteration order, not row order.
		return new ArrayList<Long>(categoryIds);
	}
	
    public final static void deleteTaskCategories(SQLiteDatabase db, Task task) {
		// Removes every link row for the task id, while the categories themselves remain.
		db.delete("TaskCategories", "TaskCategories.TaskId = ?", new String[] { "" + task.getTaskId() });
    }
}
