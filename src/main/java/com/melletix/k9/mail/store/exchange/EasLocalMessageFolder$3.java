/*
 * Loads this folder's row from the Folder table when the folder is opened and copies it into the
 * folder's fields through restoreFolderState. The row is looked up by name when one is set,
 * otherwise by remote name, otherwise by FolderId. When no row exists, the folder is created as a
 * message-holding folder and open is called again with the same mode.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.MLog;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;

class EasLocalMessageFolder$3 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final Folder.OpenMode mode;

  EasLocalMessageFolder$3(EasLocalMessageFolder folder, Folder.OpenMode mode) {
    this.folder = folder;
    this.mode = mode;
  }

  @Override
  public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException {
    Cursor cursor = null;
    try {
      if (folder.mName != null) {
        cursor = database.rawQuery("SELECT FolderId, name,  ParentFolderId,  last_updated,   unread_count,   visible_limit,  status,   push_state,  last_pushed,   flagged_count,   integrate,   top_group,   poll_class,   push_class,   display_class,   remote_name,   remote_folder_id,   remote_parent_folder_id,   folder_type,   _order FROM Folder "
            + "where Folder.name = ?", new String[] { folder.mName });
      } else if (folder.mRemoteName != null) {
        cursor = database.rawQuery("SELECT FolderId, name,  ParentFolderId,  last_updated,   unread_count,   visible_limit,  status,   push_state,  last_pushed,   flagged_count,   integrate,   top_group,   poll_class,   push_class,   display_class,   remote_name,   remote_folder_id,   remote_parent_folder_id,   folder_type,   _order FROM Folder "
            + "where Folder.remote_name = ?", new String[] { folder.mRemoteName });
      } else {
        cursor = database.rawQuery("SELECT FolderId, name,  ParentFolderId,  last_updated,   unread_count,   visible_limit,  status,   push_state,  last_pushed,   flagged_count,   integrate,   top_group,   poll_class,   push_class,   display_class,   remote_name,   remote_folder_id,   remote_parent_folder_id,   folder_type,   _order FROM Folder "
            + "where Folder.FolderId = ?", new String[] { Long.toString(folder.mFolderId) });
      }
      if (cursor.moveToFirst()) {
        // The column indexes below follow the order of the SELECT list: for example, 15 is
        // remote_name, 2 is ParentFolderId and 19 is _order. Adding or reordering columns
        // therefore means changing every index.
        if (cursor.getInt(0) > 0) {
          folder.restoreFolderState(cursor.getInt(0), cursor.getString(15), cursor.getString(1),
              cursor.getInt(4), cursor.getInt(5), cursor.getString(7), cursor.getInt(9),
              cursor.getInt(10), cursor.getInt(11), cursor.getString(12),
              cursor.getString(14), Long.valueOf(cursor.getLong(2)), cursor.getInt(18), cursor.getInt(19));
        }
      } else if (folder.createAttempts < 2) {
        MLog.info(MLog.getTag(this), "Creating folder " + folder.getName() + " with existing id " + folder.mFolderId);
        folder.createAttempts++;
        // The empty cursor is closed before create and the nested open, which runs this callback
        // again with a fresh query; the finally block closes it once more.
        Utility.closeQuietly(cursor);
        folder.create(Folder.FolderType.HOLDS_MESSAGES);
        folder.open(mode);
      }
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    } finally {
      // createAttempts is reset to 0 whenever this callback finishes, whether a row was found, a
      // folder was created or an exception was thrown.
      folder.createAttempts = 0;
      Utility.closeQuietly(cursor);
    }
    return null;
  }
}
