package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.TaskChange;

import java.util.ArrayList;

/**
 * Records pending task changes in TaskChangelog. Writes through recordChange keep at most one row
 * per task.
 */
public class TaskChangelogDbManager {
	/**
	 * Indexes are used directly elsewhere: 0 is the key, 1 TaskId, 2 Uid, 3 ChangeType.
	 */
	public static final String[] taskChangeColumns = new String[] {
		"TaskChangeId", "TaskId", "Uid", 
		"ChangeType"
	};

	public static void recordChange(SQLiteDatabase db, long taskId, String uid,
			TaskChangelogDbManager$TaskChangeType change) {
		// can't do anything without an id
		if ( taskId > 0 ) {
			deleteChangesForTask(db, taskId);

			// if the uid is being removed, then this is a inserted or deleted
			// item
			if (uid == null || uid.isEmpty()) {
				// The earlier delete already removed anything queued for this task, so a task with
				// no uid that is deleted leaves nothing in the log.
				if (change == TaskChangelogDbManager$TaskChangeType.DELETED) {
					// we don't have to delete changes since this is already an
					// inserted
					// item and it has been deleted, so hide it
					return;
				}
				
				// A change to a task without a uid is always recorded as an insert, e.g. an
				// UPDATED call becomes INSERTED.
				change = TaskChangelogDbManager$TaskChangeType.INSERTED;
			}

			// insert the change into our changelog
			insertChange(db, taskId, uid, change);
		}
	}

	public static synchronized void recordChange(LockableDatabase db, long taskId, String uid,
			TaskChangelogDbManager$TaskChangeType inserted) throws UnavailableStorageException {
		// can't do anything without an id
		if ( taskId > 0 ) {
			// The delete and the insert run in two separate execute calls rather than one.
			deleteChangesForTask(db, taskId);

			// if the uid is being removed, then this is a inserted or deleted
			// item
			if (uid == null || uid.isEmpty()) {
				if (inserted == TaskChangelogDbManager$TaskChangeType.DELETED) {
					// we don't have to delete changes since this is already an
					// inserted
					// item and it has been deleted, so hide it
					return;
				}
				
				inserted = TaskChangelogDbManager$TaskChangeType.INSERTED;
			}

			// insert the change into our changelog
			insertChange(db, taskId, uid, inserted);
		}
	}
	
	public static void insertChange(SQLiteDatabase db, final long taskId, final String uid, 
			TaskChangelogDbManager$TaskChangeType change) {
		// insert the change into our changelog
		ContentValues cv = new ContentValues();
		cv.put(taskChangeColumns[1], taskId);
		cv.put(taskChangeColumns[2], uid);
		// The type is stored by ordinal, so it depends on the declaration order of TaskChangeType.
		cv.put(taskChangeColumns[3], change.ordinal());

		db.insert("TaskChangelog", null, cv);
	}

	/**
	 * Static synchronized, so calls made through this class's lock are serialized with
	 * deleteChangesForTask and drainChanges.
	 */
	public static synchronized void insertChange(LockableDatabase db,
			final long taskId, final String uid, final TaskChangelogDbManager$TaskChangeType change) 
			throws UnavailableStorageException {
		db.execute(true, new TaskChangelogDbManager$1(taskId, uid, change));

	}

	public static void updateChange(SQLiteDatabase db, final long changeId, 
			final long taskId, final String uid, final TaskChangelogDbManager$TaskChangeType change) {
		// update the change in our changelog
		ContentValues cv = new ContentValues();
		cv.put(taskChangeColumns[1], taskId);
		cv.put(taskChangeColumns[2], uid);
		cv.put(taskChangeColumns[3], change.ordinal());

		db.update("TaskChangelog", cv, taskChangeColumns[0] + " = ?", 
				new String[] { String.valueOf(changeId) });
	}

	public static void deleteChange(SQLiteDatabase db, long changeId) {
		db.delete("TaskChangelog", taskChangeColumns[0] + " = ?", new String[] { String
				.valueOf(changeId) });
	}

	public static void deleteChangesForTask(SQLiteDatabase db, long taskId) {
		db.delete("TaskChangelog", taskChangeColumns[1] + " = ?", 
				new String[] { String.valueOf(taskId) });
	}

	public static synchronized void deleteChangesForTask(LockableDatabase db,
			final long taskId) throws UnavailableStorageException {
		db.execute(true, new TaskChangelogDbManager$4(taskId));

	}

	/**
	 * Returns the pending changes and removes them from the log in the same pass; an empty log
	 * yields an empty list.
	 */
	public static synchronized ArrayList<TaskChange> drainChanges(LockableDatabase db) 
			throws UnavailableStorageException {
		final ArrayList<TaskChange> results = new ArrayList<TaskChange>();
		
		db.execute(true, new TaskChangelogDbManager$6(results));
		
		return results ;
	}

	
}
