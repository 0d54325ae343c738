/*
 * Callback that records one change row for a task by calling TaskChangelogDbManager.insertChange
 * with the task id, uid and change type fixed at construction. The LockableDatabase overload of
 * insertChange runs it through execute.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class TaskChangelogDbManager$1 implements LockableDatabase.DbCallback<Void> {

	final long taskId;
	final String uid;
	final TaskChangelogDbManager$TaskChangeType type;

	TaskChangelogDbManager$1(long taskId, String uid, TaskChangelogDbManager$TaskChangeType type) {
		super();
		this.taskId = taskId;
		this.uid = uid;
		this.type = type;
	}


	
	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		// The ordinal of type is what gets stored in the ChangeType column.
		TaskChangelogDbManager.insertChange(db, taskId, uid, type);
		
		return null;
	}

}
