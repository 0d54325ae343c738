/*
 * Callback that removes a single TaskChangelog row by its TaskChangeId through
 * TaskChangelogDbManager.deleteChange.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class TaskChangelogDbManager$3 implements LockableDatabase.DbCallback<Void> {

	/**
	 * Must be set before execution, and a value that matches no row deletes nothing.
	 */
	long changeId;

	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
			UnavailableStorageException {
		
		TaskChangelogDbManager.deleteChange(db, changeId);		

		return null;
	}

}
