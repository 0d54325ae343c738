/*
 * Inserts one Folder row for each local message folder in the list, with display, poll and push
 * settings that depend on whether the account treats the folder as special. The remote message
 * store supplies each row's folder_type, which falls back to -1 when the folder is missing or the
 * lookup fails. Special folders named like the account's inbox or sent folder also get integrate,
 * push and poll, and the outbox name forces type 6. Each folder receives its preferences through
 * refresh before its row, including _order, is written.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.EasStore.EasMessageFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.Iterator;
import java.util.List;

final class EasLocalStoreHelper$3 implements LockableDatabase.DbCallback<Void> {
	/**
	 * Written unchanged into visible_limit of every inserted row.
	 */
	final int visibleLimit;
	final Account account;
	final List folders;

	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
		return writeMessageFolders(db);
	}

	/**
	 * The list must hold only AbstractLocalMessageFolder instances, because each element is cast
	 * as it leaves the iterator.
	 */
	public Void writeMessageFolders(SQLiteDatabase db) throws LockableDatabase.WrappedException { // insert folders to DataBase
		Iterator iterator = this.folders.iterator();

		while (iterator.hasNext()) {
			AbstractLocalMessageFolder localFolder = (AbstractLocalMessageFolder) iterator.next();
			String remoteFolderName = localFolder.getRemoteName();
			String localFolderName = localFolder.getName();

			EasMessageFolder remoteFolder;
			int etype;
			try {
				// A failed remote lookup is logged and does not stop the loop; only that folder's
				// type becomes -1.
				remoteFolder = (EasMessageFolder) this.account.getRemoteStore().getFolder(remoteFolderName);
				etype = remoteFolder != null ? remoteFolder.getFolderType() : -1;
			} catch (MessagingException e) {
				MLog.debug(EasLocalStoreHelper.TAG, "Cant get remote store while creating local folders in db");
				MLog.debug(EasLocalStoreHelper.TAG,
						e.getMessage() != null ? e.getMessage() : "");
				etype = -1;
			}

			AbstractLocalFolder.PreferencesHolder prefHolder = localFolder.createPreferencesHolder();
			if (this.account.isSpecialFolder(localFolderName)) {
				// This match is case-sensitive, unlike the inbox and sent checks below, which use
				// equalsIgnoreCase.
				if (localFolderName.equals(this.account.getOutboxFolderName())) {
					etype = 6;
				}

				prefHolder.inTopGroup = true;
				prefHolder.displayClass = FolderClass.FIRST_CLASS;
				if (localFolderName.equalsIgnoreCase(this.account.getInboxFolderName())
						|| localFolderName.equalsIgnoreCase(this.account.getSentFolderName())) {
					prefHolder.integrate = true;
					prefHolder.pushClass = FolderClass.FIRST_CLASS;
				} else {
					prefHolder.pushClass = FolderClass.NO_CLASS;
				}

				if (localFolderName.equalsIgnoreCase(this.account.getInboxFolderName())
						|| localFolderName.equalsIgnoreCase(this.account.getSentFolderName())) {
					prefHolder.pollClass = FolderClass.FIRST_CLASS;
				} else {
					prefHolder.pollClass = FolderClass.NO_CLASS;
				}
			} else {
				// Non-special folders only change the display class; the other preferences keep
				// whatever createPreferencesHolder set.
				prefHolder.displayClass = FolderClass.SECOND_CLASS;
			}

			// The folder gets its remote name and the chosen preferences before the row is
			// written. A folder whose name is null after this step is skipped.
			localFolder.refresh(remoteFolderName, prefHolder);
			if (localFolder.getName() != null) {
				// Values are bound through ? placeholders, so names need no quoting. Enums are
				// stored by their name, and booleans are stored as 1 or 0.
				db.execSQL(
						"INSERT INTO Folder (name, visible_limit, top_group, display_class, poll_class, push_class, integrate, remote_name, folder_type, _order) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]{localFolder.getName(), Integer.valueOf(this.visibleLimit),
								Integer.valueOf(prefHolder.inTopGroup ? 1 : 0), prefHolder.displayClass.name(),
								prefHolder.pollClass.name(), prefHolder.pushClass.name(),
								Integer.valueOf(prefHolder.integrate ? 1 : 0), remoteFolderName, Integer.valueOf(etype),
								Integer.valueOf(prefHolder.order)});
			}
		}

		return null;
	}


	EasLocalStoreHelper$3(List folders, Account account, int visibleLimit) {
		this.folders = folders;
		this.account = account;
		this.visibleLimit = visibleLimit;
	}
}
