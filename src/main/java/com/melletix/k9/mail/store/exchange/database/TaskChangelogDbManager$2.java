/*
 * Callback that rewrites one TaskChangelog row, chosen by changeId, with the task id, uid and
 * change type held in its fields, by calling TaskChangelogDbManager.updateChange.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class TaskChangelogDbManager$2 implements LockableDatabase.DbCallback<Void> {

	/**
	 * Selects the row to update, and all four fields must be set before the callback runs.
	 */
	long changeId;
	long taskId;
	String uid;
	TaskChangelogDbManager$TaskChangeType type;
	
	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		
		TaskChangelogDbManager.updateChange(db, changeId, taskId, uid, type);
		
		return null;
	}

}
