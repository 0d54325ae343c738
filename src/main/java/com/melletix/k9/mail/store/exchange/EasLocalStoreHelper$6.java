/*
 * Inserts one Folder row for each local notes folder, taking folder_type from the account's notes
 * store, or -1 when the folder is missing or the lookup fails. Special folders go in the top group
 * with first-class display, and only the one matching the inbox name gets integrate, push and
 * poll; other folders are second-class. A remote type of 10 or 17 then forces first-class display
 * and push. Each folder is refreshed with these preferences before its row is inserted without an
 * _order value.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalFolder.PreferencesHolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.EasNotesStore.EasNotesFolder;

import java.util.Iterator;
import java.util.List;

final class EasLocalStoreHelper$6 implements LockableDatabase.DbCallback<Void> {
	final int visibleLimit;
	final Account account;
	final List folders;

	@Override
	public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
		return writeNotesFolders(db);
	}

	public Void writeNotesFolders(SQLiteDatabase db) throws LockableDatabase.WrappedException {
		Iterator iterator = this.folders.iterator();

		while (iterator.hasNext()) {
			EasLocalNotesFolder localFolder = (EasLocalNotesFolder) iterator.next();
			String remoteFolderName = localFolder.getRemoteName();
			String localFolderName = localFolder.getName();

			EasNotesFolder remoteFolder;
			int etype;
			try {
				// A failed lookup is logged and only sets this folder's type to -1, so the
				// remaining folders are still written.
				remoteFolder = (EasNotesFolder) this.account.getNotesStore().getFolder(remoteFolderName);
				etype = remoteFolder != null ? remoteFolder.getFolderType() : -1;
			} catch (MessagingException e) {
				MLog.debug(EasLocalStoreHelper.TAG, "Cant get remote store while creating local folders in db");
				MLog.debug(EasLocalStoreHelper.TAG,
						e.getMessage() != null ? e.getMessage() : "");
				etype = -1;
			}

			PreferencesHolder prefHolder = localFolder.createPreferencesHolder();
			if (this.account.isSpecialFolder(localFolderName)) {
				prefHolder.inTopGroup = true;
				prefHolder.displayClass = FolderClass.FIRST_CLASS;
				if (localFolderName.equalsIgnoreCase(this.account.getInboxFolderName())) {
					prefHolder.integrate = true;
					prefHolder.pushClass = FolderClass.FIRST_CLASS;
				} else {
					prefHolder.pushClass = FolderClass.NO_CLASS;
				}

				if (localFolderName.equalsIgnoreCase(this.account.getInboxFolderName())) {
					prefHolder.pollClass = FolderClass.FIRST_CLASS;
				} else {
					prefHolder.pollClass = FolderClass.NO_CLASS;
				}
			} else {
				prefHolder.displayClass = FolderClass.SECOND_CLASS;
			}

			// This applies after the special-folder choice, so it overrides it: a non-special
			// notes folder of type 17 ends with first-class display and push, and its poll class
			// keeps the holder's default.
			if (etype == 10 || etype == 17) {
				prefHolder.displayClass = FolderClass.FIRST_CLASS;
				prefHolder.pushClass = FolderClass.FIRST_CLASS;
			}

			localFolder.refresh(remoteFolderName, prefHolder);
			if (localFolder.getName() != null) {
				// No _order column is written for notes folders. The values are bound through
				// placeholders, with booleans stored as 1 or 0.
				db.execSQL(
						"INSERT INTO Folder (name, visible_limit, top_group, display_class, poll_class, push_class, integrate, remote_name, folder_type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]{localFolder.getName(), Integer.valueOf(this.visibleLimit),
								Integer.valueOf(prefHolder.inTopGroup ? 1 : 0), prefHolder.displayClass.name(),
								prefHolder.pollClass.name(), prefHolder.pushClass.name(),
								Integer.valueOf(prefHolder.integrate ? 1 : 0), remoteFolderName, Integer.valueOf(etype)});
			}
		}

		return null;
	}


	EasLocalStoreHelper$6(List folders, Account account, int visibleLimit) {
		this.folders = folders;
		this.account = account;
		this.visibleLimit = visibleLimit;
	}
}
