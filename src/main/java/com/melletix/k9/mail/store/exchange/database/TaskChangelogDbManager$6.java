/*
 * Callback behind drainChanges. It reads every TaskChangelog row with a non-negative task id and
 * turns each into a TaskChange. It then deletes that task's log rows and adds the change to a list
 * the caller owns, so the log is emptied as it is read.
 */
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

final class TaskChangelogDbManager$6 implements LockableDatabase.DbCallback<Void> {

	final ArrayList results;
	
	TaskChangelogDbManager$6(ArrayList results) {
		super();
		this.results = results;
	}



	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {

			Cursor cursor = null;

			try {
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setTables("TaskChangelog");

				// Columns follow taskChangeColumns, which is the order the TaskChange constructor
				// reads from the cursor.
				cursor = qb.query(db, TaskChangelogDbManager.taskChangeColumns, "TaskId>=0", null, null, null, null);
				
				while (cursor.moveToNext()) {
					TaskChange change = new TaskChange(cursor);
					
					// now delete from table by id
					db.execSQL("DELETE FROM TaskChangelog WHERE TaskId=" + change.getTaskId() + ";");
					
					// Each change is added after its delete, so the list holds changes whose rows
					// are already gone from the table.
					results.add(change);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}

			return null;
		}

}
