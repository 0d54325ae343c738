/*
 * Builds one SELECT over the Folder table, filtered by the given folder types, excluded names and
 * display class, and turns each row into a local folder object. The requested types, not each
 * row's own folder_type, pick one folder class for the whole result: contacts for 9 or 14,
 * calendar for 8 or 13, notes for 10 or 17, tasks for 7 or 15, checked in that order, and a
 * message folder otherwise. Results are appended to the caller's list, which is also returned.
 * Rows with a null name are deleted once the cursor has been read.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.List;

final class EasLocalStoreHelper$1 implements LockableDatabase.DbCallback<List<? extends Folder>> {
	final int[] folderTypes;
	final String[] excludedNames;
	final FolderClass folderClass;
	final Account account;
	/**
	 * Caller-owned output list; folders are appended to it, it is never cleared, and the same list
	 * is returned.
	 */
	final List folders;
	/**
	 * Only passed on to createMessageFolder when rows are built as message folders.
	 */
	final LockableDatabase database;

	EasLocalStoreHelper$1(int[] folderTypes, String[] excludedNames, FolderClass folderClass, Account account,
			List folders, LockableDatabase database) {
		this.folderTypes = folderTypes;
		this.excludedNames = excludedNames;
		this.folderClass = folderClass;
		this.account = account;
		this.folders = folders;
		this.database = database;
	}

	@Override
	public List<? extends Folder> doDbWork(SQLiteDatabase db)
			throws LockableDatabase.WrappedException, UnavailableStorageException {
		return queryFolders(db);
	}

	/**
	 * The WHERE clause is built by string concatenation, so each added part must start with WHERE
	 * or join with AND depending on whether fCondition is still empty. folderTypes must not be
	 * null; an empty array adds no type filter.
	 */
	public List<? extends Folder> queryFolders(SQLiteDatabase db) throws LockableDatabase.WrappedException { //rawQuery数据库 获取folders
		Cursor cursor = null;
		try {
			String fCondition = "";
			int[] types = this.folderTypes;
			int typeCount = types.length;

			int index;
			// Each type is followed by " ,": for types {9, 14} this gives "9 ,14 ,", and the
			// substring below drops only the final comma, giving "WHERE folder_type IN (9 ,14 )".
			for (index = 0; index < typeCount; ++index) {
				int fType = types[index];
				fCondition = fCondition + fType + " ,";
			}

			if (!fCondition.isEmpty()) {
				fCondition = "WHERE folder_type IN (" + fCondition.substring(0, fCondition.length() - 1) + ")";
			}

			// These four scans can set more than one flag, but only the first true flag in the
			// branch chain below counts. With {9, 8} both the contacts and calendar flags are set,
			// and every row becomes a contacts folder because contacts is tested first.
			boolean _isContacts = false;
			types = this.folderTypes;
			typeCount = types.length;

			int fType;
			for (index = 0; index < typeCount; ++index) {
				fType = types[index];
				if (fType == 9 || fType == 14) {
					_isContacts = true;
					break;
				}
			}

			boolean _isCalendar = false;
			types = this.folderTypes;
			typeCount = types.length;

			for (index = 0; index < typeCount; ++index) {
				fType = types[index];
				if (fType == 8 || fType == 13) {
					_isCalendar = true;
					break;
				}
			}

			boolean _isNotes = false;
			types = this.folderTypes;
			typeCount = types.length;

			for (index = 0; index < typeCount; ++index) {
				fType = types[index];
				if (fType == 10 || fType == 17) {
					_isNotes = true;
					break;
				}
			}

			boolean _isTasks = false;
			types = this.folderTypes;
			typeCount = types.length;

			for (index = 0; index < typeCount; ++index) {
				fType = types[index];
				if (fType == 7 || fType == 15) {
					_isTasks = true;
					break;
				}
			}

			// Null or empty exclusions add nothing. With types {9} and names {"Trash"} the
			// condition becomes "WHERE folder_type IN (9 ) AND  name NOT IN ('Trash' )".
			if (this.excludedNames != null && this.excludedNames.length > 0) {
				String nameList = "";
				String[] names = this.excludedNames;
				int nameCount = names.length;

				for (int i = 0; i < nameCount; ++i) {
					String excludedName = names[i];
					// quotes are doubled so a name cannot end the SQL literal
					nameList = nameList + "\'" + String.valueOf(excludedName).replace("'", "''") + "\' ,";
				}

				if (!nameList.isEmpty()) {
					if (fCondition.isEmpty()) {
						fCondition = fCondition + " WHERE ";
					} else {
						fCondition = fCondition + " AND ";
					}

					fCondition = fCondition + " name NOT IN (" + nameList.substring(0, nameList.length() - 1) + ")";
				}
			}

			// The class is matched by its enum name, which is the form the insert callbacks store
			// in display_class.
			if (this.folderClass != null) {
				if (fCondition.isEmpty()) {
					fCondition = fCondition + " WHERE ";
				} else {
					fCondition = fCondition + " AND ";
				}

				fCondition = fCondition + "display_class = \'" + this.folderClass.name() + "\'";
			}

			// The column order here fixes every cursor index used below: 0 FolderId, 1 name, 2
			// ParentFolderId, 3 last_updated, 4 unread_count, 5 visible_limit, 6 status, 7
			// push_state, 8 last_pushed, 9 flagged_count, 10 integrate, 11 top_group, 12
			// poll_class, 13 push_class, 14 display_class, 15 remote_name, 18 folder_type, 19
			// _order. Reordering the list changes which value each getter reads. GROUP BY name
			// leaves one row per distinct name, and null names are kept out.
			String selectionSet = "SELECT FolderId, name,  ParentFolderId,  last_updated,   unread_count,   visible_limit,  status,   push_state,  last_pushed,   flagged_count,   integrate,   top_group,   poll_class,   push_class,   display_class,   remote_name,   remote_folder_id,   remote_parent_folder_id,   folder_type,   _order FROM Folder " + fCondition + (!fCondition.isEmpty() ? " AND name IS NOT NULL" : " WHERE name IS NOT NULL") + " GROUP BY name ORDER BY name ASC";
			cursor = db.rawQuery(selectionSet, null);
			// There is one loop per folder class. The contacts, notes and tasks setters end with
			// the _order column, while the calendar setter stops at folder_type.
			if (_isContacts) {
				while (cursor.moveToNext()) {
					AbstractLocalFolder folder = new EasLocalContactsFolder(cursor.getString(1), cursor.getString(14), this.account);
					((EasLocalContactsFolder) folder).updateFolderData(cursor.getInt(0), cursor.getString(15),
							cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getLong(3),
							cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9),
							cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getString(13),
							cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18),
							cursor.getInt(19));
					// Folder objects whose getName() returns null are dropped instead of returned.
					if (folder.getName() != null) {
						this.folders.add(folder);
					}
				}
			} else if (_isCalendar) {
				while (cursor.moveToNext()) {
					AbstractLocalFolder folder = new EasLocalCalendarFolder(cursor.getString(1), cursor.getString(14),
							this.account);
					((EasLocalCalendarFolder) folder).updateFolderData(cursor.getInt(0), cursor.getString(15),
							cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getLong(3),
							cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9),
							cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getString(13),
							cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18));
					if (folder.getName() != null) {
						this.folders.add(folder);
					}
				}
			} else if (_isNotes) {
				while (cursor.moveToNext()) {
					AbstractLocalFolder folder = new EasLocalNotesFolder(cursor.getString(1), cursor.getString(14),
							this.account);
					((EasLocalNotesFolder) folder).updateFolder(cursor.getInt(0), cursor.getString(15),
							cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getLong(3),
							cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9),
							cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getString(13),
							cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18),
							cursor.getInt(19));
					if (folder.getName() != null) {
						this.folders.add(folder);
					}
				}
			} else if (_isTasks) {
				while (cursor.moveToNext()) {
					AbstractLocalFolder folder = new EasLocalTasksFolder(cursor.getString(1), cursor.getString(14),
							this.account);
					((EasLocalTasksFolder) folder).updateFolder(cursor.getInt(0), cursor.getString(15),
							cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getLong(3),
							cursor.getString(6), cursor.getString(7), cursor.getLong(8), cursor.getInt(9),
							cursor.getInt(10), cursor.getInt(11), cursor.getString(12), cursor.getString(13),
							cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18),
							cursor.getInt(19));
					if (folder.getName() != null) {
						this.folders.add(folder);
					}
				}
			} else {
				// restoreFolderState takes a shorter argument list that leaves out last_updated,
				// status, last_pushed and push_class.
				while (cursor.moveToNext()) {
					AbstractLocalFolder folder = EasLocalStoreHelper.createMessageFolder(cursor.getString(1),
							cursor.getString(14), this.database, this.account);
					((EasLocalMessageFolder) folder).restoreFolderState(cursor.getInt(0), cursor.getString(15),
							cursor.getString(1), cursor.getInt(4), cursor.getInt(5), cursor.getString(7),
							cursor.getInt(9), cursor.getInt(10), cursor.getInt(11), cursor.getString(12),
							cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18),
							cursor.getInt(19));
					if (folder.getName() != null) {
						this.folders.add(folder);
					}
				}
			}

			// This runs only after every row has been read. It removes Folder rows whose name is
			// null; the query already skipped those rows, so the returned list is unaffected.
			db.delete("Folder", "name IS NULL", null);
			return this.folders;
		} catch (MessagingException e) {
			// The folder setters can throw MessagingException, so it is wrapped to pass through
			// the DbCallback signature; listFolders unwraps it again.
			throw new LockableDatabase.WrappedException(e);
		} finally {
			// Closes the cursor on both the return path and the exception path.
			Utility.closeQuietly(cursor);
		}
	}
}
