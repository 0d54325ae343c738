/*
 * Database callback that loads a notes folder's stored row into the folder object when the folder
 * is opened. It looks the row up by remote name when the folder has one, and otherwise by the
 * local FolderId, then copies the selected columns into the folder through updateFolder. When no
 * row matches, it creates the folder as a notes folder and calls open again with the same mode.
 * MessagingException is wrapped in WrappedException for the database layer, and the cursor is
 * closed in the finally block.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.MLog;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

class EasLocalNotesFolder$2 implements LockableDatabase.DbCallback {
  final EasLocalNotesFolder folder;
  /**
   * Open mode, reused when open is called again after a missing folder is created.
   */
  final OpenMode mode;

  EasLocalNotesFolder$2(EasLocalNotesFolder thisfolder,OpenMode openmode) {
    folder = thisfolder;
    mode = openmode;
  }

  @Override
  public Object doDbWork(SQLiteDatabase db)
    throws WrappedException, UnavailableStorageException
  {
    return  loadFolderRow(db);
  }


  public Void loadFolderRow(SQLiteDatabase db) throws WrappedException {
    Cursor cursor;
    cursor = null;
    try {
      // A remote name takes precedence, so a folder known by its server-side name can learn its
      // local id from the row.
      if (folder.mRemoteName != null) {
        cursor = db.rawQuery((new StringBuilder()).append("SELECT FolderId, name, ")
                .append(" ParentFolderId, ")
                .append(" last_updated, ")
                .append("  unread_count, ")
                .append("  visible_limit, ")
                .append(" status, ")
                .append("  push_state, ")
                .append(" last_pushed, ")
                .append("  flagged_count, ")
                .append("  integrate, ")
                .append("  top_group, ")
                .append("  poll_class, ")
                .append("  push_class, ")
                .append("  display_class, ")
                .append("  remote_name, ")
                .append("  remote_folder_id, ")
                .append("  remote_parent_folder_id, ")
                .append("  folder_type, ")
                .append("  _order")
                .append(" FROM Folder ")
                .append("where Folder.remote_name = ?")
                .toString(),
                new String[] {folder.mRemoteName});
      } else {
        // Without a remote name, the lookup uses the id already held in mFolderId, passed as its
        // decimal string.
        cursor = db.rawQuery((new StringBuilder())
                .append("SELECT FolderId, name, ")
                .append(" ParentFolderId, ")
                .append(" last_updated, ")
                .append("  unread_count, ")
                .append("  visible_limit, ")
                .append(" status, ")
                .append("  push_state, ")
                .append(" last_pushed, ")
                .append("  flagged_count, ")
                .append("  integrate, ")
                .append("  top_group, ")
                .append("  poll_class, ")
                .append("  push_class, ")
                .append("  display_class, ")
                .append("  remote_name, ")
                .append("  remote_folder_id, ")
                .append("  remote_parent_folder_id, ")
                .append("  folder_type, ")
                .append("  _order")
                .append(" FROM Folder ")
                .append("where Folder.FolderId = ?")
                .toString(),
                new String[] {Long.toString(folder.mFolderId)});
      }
      // Only the first row is read, so if several rows share a remote name the rest are ignored.
      if (cursor.moveToFirst()) {
        // Column 0 is FolderId, and a row whose id is zero or below is not applied, so the folder
        // keeps its current values.
        if (cursor.getInt(0) > 0) {
          // Columns are passed by index, not by their order in the query. remote_name is 15,
          // last_updated (3) becomes lastChecked, ParentFolderId (2) becomes the parent id, and
          // folder_type and _order are 18 and 19. remote_folder_id (16) and
          // remote_parent_folder_id (17) are selected but not passed.
          folder.updateFolder(cursor.getInt(0), cursor.getString(15),
                  cursor.getString(1), cursor.getInt(4),
                  cursor.getInt(5), cursor.getLong(3),
                  cursor.getString(6), cursor.getString(7),
                  cursor.getLong(8), cursor.getInt(9),
                  cursor.getInt(10), cursor.getInt(11),
                  cursor.getString(12), cursor.getString(13),
                  cursor.getString(14), cursor.getLong(2),
                  cursor.getInt(18), cursor.getInt(19));
        }
      } else {
        MLog.info(
                MLog.getTag(this),
                (new StringBuilder())
                        .append("Creating folder ").append(folder.getName())
                        .append(" with existing id ").append(folder.mFolderId).toString());
        // The folder is created with type HOLDS_NOTES, and then open is called with the caller's
        // mode so the folder is opened once its row exists.
        folder.create(FolderType.HOLDS_NOTES);
        folder.open(mode);
        // This early return still passes through the finally block, so the cursor is closed here
        // too.
        return null;
      }


    } catch (MessagingException e) {
      throw new WrappedException(e);
    } finally {
      // Runs on every exit, including the early return and a wrapped exception.
      Utility.closeQuietly(cursor);
    }
    return null;
  }
}
