/*
 * Looks up Folder rows by exact name, optionally limited to a set of folder types, and builds one
 * local folder object per matching row. Unlike the list query, each row's own folder_type picks
 * its class, so one call can return mixed classes. The caller's list is filled and returned, and
 * findFolder takes its first element. There is no GROUP BY here, so a duplicated name yields
 * several folders.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.List;

final class EasLocalStoreHelper$2 implements LockableDatabase.DbCallback<List<? extends Folder>> {
	final int[] folderTypes;
	final String folderName;
	final Account account;
	final LockableDatabase database;
	/**
	 * Caller-owned list that receives the matches; it is not cleared first.
	 */
	final List folders;

	EasLocalStoreHelper$2(int[] folderTypes, String folderName, Account account, LockableDatabase database,
			List folders) {
		this.folderTypes = folderTypes;
		this.folderName = folderName;
		this.account = account;
		this.database = database;
		this.folders = folders;
	}

	@Override
	public List<? extends Folder> doDbWork(SQLiteDatabase db)
			throws LockableDatabase.WrappedException, UnavailableStorageException {
		return queryFolderByName(db);
	}

	/**
	 * folderName must not be null, because its quotes are doubled before it goes into the SQL
	 * literal. An empty folderTypes array leaves only the name test.
	 */
	public List<? extends Folder> queryFolderByName(SQLiteDatabase db) throws LockableDatabase.WrappedException { //rawQuery数据库
		Cursor cursor = null;
		try {
			String fCondition = "";
			int[] types = this.folderTypes;
			int typeCount = types.length;

			// Each type gets " ,": for {1, 2} this builds "1 ,2 ,", and the trim below leaves "1
			// ,2 ".
			for (int index = 0; index < typeCount; ++index) {
				int fType = types[index];
				fCondition = fCondition + fType + " ,";
			}

			// an empty type list leaves nothing to trim
			if (!fCondition.isEmpty()) {
				fCondition = fCondition.substring(0, fCondition.length() - 1);
			}
			String fName;
			if (!fCondition.isEmpty()) {
				// Doubling quotes keeps the name inside the literal: for Old'Mail and types {1, 2}
				// the clause reads WHERE name = 'Old''Mail' and folder_type IN (1 ,2 ). replaceAll
				// behaves literally here because the pattern holds no regex metacharacter and the
				// replacement holds no $ or backslash.
				fName = "WHERE name = \'" + this.folderName.replaceAll("\'", "\'\'") + "\' and folder_type IN ("
						+ fCondition + ")";
			} else {
				fName = "WHERE  name =  \'" + this.folderName.replaceAll("\'", "\'\'") + "\'";
			}

			// The selected column order sets the cursor indexes below, with folder_type at 18 and
			// _order at 19. Unlike the list query, rows with a null name are not filtered out in
			// SQL.
			String selectionSet = "SELECT FolderId, name,  ParentFolderId,  last_updated,   unread_count,   visible_limit,  status,   push_state,  last_pushed,   flagged_count,   integrate,   top_group,   poll_class,   push_class,   display_class,   remote_name,   remote_folder_id,   remote_parent_folder_id,   folder_type,   _order FROM Folder " + fName + " ORDER BY name ASC";
			cursor = db.rawQuery(selectionSet, null);

			while (cursor.moveToNext()) {
				// The type pairs are tested from contacts outward: 9 or 14 builds a contacts
				// folder, 8 or 13 a calendar folder, 10 or 17 a notes folder, and 7 or 15 a tasks
				// folder. Any other value, including -1, builds a message folder through
				// createMessageFolder.
				int eType = cursor.getInt(18);
				AbstractLocalFolder folder;
				if (eType != 9 && eType != 14) {
					if (eType != 8 && eType != 13) {
						if (eType != 10 && eType != 17) {
							if (eType != 7 && eType != 15) {
								folder = EasLocalStoreHelper.createMessageFolder(cursor.getString(1),
										cursor.getString(14), this.database, this.account);
								((EasLocalMessageFolder) folder).restoreFolderState(cursor.getInt(0),
										cursor.getString(15),
										cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getString(7),
										cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getString(12),
										cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18),
										cursor.getInt(19));
							} else {
								folder = new EasLocalTasksFolder(cursor.getString(1), cursor.getString(14),
										this.account);
								((EasLocalTasksFolder) folder).updateFolder(cursor.getInt(0), cursor.getString(15),
										cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getLong(3),
										cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9),
										cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getString(13),
										cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18),
										cursor.getInt(19));
							}
						} else {
							folder = new EasLocalNotesFolder(cursor.getString(1), cursor.getString(14), this.account);
							((EasLocalNotesFolder) folder).updateFolder(cursor.getInt(0), cursor.getString(15),
									cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getLong(3),
									cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9),
									cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getString(13),
									cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18),
									cursor.getInt(19));
						}
					} else {
						folder = new EasLocalCalendarFolder(cursor.getString(1), cursor.getString(14), this.account);
						((EasLocalCalendarFolder) folder).updateFolderData(cursor.getInt(0), cursor.getString(15),
								cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getLong(3),
								cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9),
								cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getString(13),
								cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18));
					}
				} else {
					folder = new EasLocalContactsFolder(cursor.getString(1), cursor.getString(14), this.account);
					((EasLocalContactsFolder) folder).updateFolderData(cursor.getInt(0), cursor.getString(15),
							cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getLong(3),
							cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9),
							cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getString(13),
							cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18),
							cursor.getInt(19));
				}

				// Objects whose name comes back null are left out of the result.
				if (folder.getName() != null) {
					this.folders.add(folder);
				}
			}

			return this.folders;
		} catch (MessagingException e) {
			// A MessagingException from a folder setter is wrapped to fit the DbCallback
			// signature; findFolder rethrows its cause.
			throw new LockableDatabase.WrappedException(e);
		} finally {
			Utility.closeQuietly(cursor);
		}
	}
}
