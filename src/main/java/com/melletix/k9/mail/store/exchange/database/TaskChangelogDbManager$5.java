package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.TaskChange;

import java.util.ArrayList;

/**
 * Callback that reads log rows for taskId, which must be set first. Each row becomes a TaskChange
 * built from the cursor, so columns follow taskChangeColumns order. The changes read are left
 * in results.
 */
final class TaskChangelogDbManager$5 implements LockableDatabase.DbCallback<Void> {

	long taskId;

	ArrayList<TaskChange> results;

	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {

		results = new ArrayList<TaskChange>();

		Cursor cursor = null;

		try {
			SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
			qb.setTables("TaskChangelog");

			// Matches every row for the task, so more than one change may be read.
			cursor = qb.query(db, TaskChangelogDbManager.taskChangeColumns, "TaskId = ?",
					new String[] { "" + taskId }, null, null, null);

			while (cursor.moveToNext()) {
				TaskChange change = new TaskChange(cursor);

				results.add(change);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return null;
	}

}
