/*
 * Callback that deletes every TaskChangelog row for one task id through
 * TaskChangelogDbManager.deleteChangesForTask. The LockableDatabase overload of
 * deleteChangesForTask runs it, and recordChange calls that overload before writing a new entry.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class TaskChangelogDbManager$4 implements LockableDatabase.DbCallback<Void> {

	final long taskId;

	TaskChangelogDbManager$4(long taskId) {
		super();
		this.taskId = taskId;
	}



	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		
		TaskChangelogDbManager.deleteChangesForTask(db, taskId);

		return null;
	}

}
