/*
 * Counts messages in one folder by flag, using LIKE against the comma-separated flags column. For
 * SEEN it counts rows matching none of the four patterns, that is unread rows. For FLAGGED it
 * counts rows matching any of them, and for any other flag it returns 0 without querying. Deleted
 * rows are excluded unless includeDeleted is set, and a query error is logged and also gives 0.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.MLog;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.store.LockableDatabase;

class EasLocalMessageFolder$5 implements LockableDatabase.DbCallback<Integer> {
  final EasLocalMessageFolder folder;
  final Flag flag;
  final long folderId;
  final boolean includeDeleted;

  EasLocalMessageFolder$5(EasLocalMessageFolder folder, Flag flag, long folderId, boolean includeDeleted) {
    this.folder = folder;
    this.flag = flag;
    this.folderId = folderId;
    this.includeDeleted = includeDeleted;
  }

  @Override
  public Integer doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException {
    Cursor cursor = null;
    StringBuilder query = new StringBuilder();
    // The four patterns match the flag alone, at the end, at the start and in the middle of the
    // list; with FLAGGED, a value SEEN,FLAGGED matches the second pattern, %,FLAGGED.
    String[] args = { flag.toString(), "%," + flag.toString(), flag.toString() + ",%",
        "%," + flag.toString() + ",%", String.valueOf(folderId) };
    if (flag.equals(Flag.SEEN)) {
      query.append("SELECT COUNT(*) FROM ").append("Email")
          .append(" WHERE flags NOT LIKE ? AND flags NOT LIKE ? AND flags NOT LIKE ? AND flags NOT LIKE ?")
          .append(includeDeleted ? "" : " AND deleted = 0").append(" AND FolderId = ?");
    } else {
      if (!flag.equals(Flag.FLAGGED)) {
        return 0;
      }
      query.append("SELECT COUNT(*) FROM ").append("Email")
          .append(" WHERE (flags LIKE ? OR flags LIKE ? OR flags LIKE ? OR flags LIKE ?)")
          .append(includeDeleted ? "" : " AND deleted = 0").append(" AND FolderId = ?");
    }
    try {
      cursor = database.rawQuery(query.toString(), args);
      cursor.moveToFirst();
      return cursor.getInt(0);
    } catch (Exception e) {
      MLog.error(MLog.getTag(this), "Got an exception: " + e.getMessage());
      return 0;
    } finally {
      Utility.closeQuietly(cursor);
    }
  }
}
