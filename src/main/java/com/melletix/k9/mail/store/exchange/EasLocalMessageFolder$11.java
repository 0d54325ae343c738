/*
 * Counts every Email row of this folder, deleted ones included since the query has no deleted
 * filter. The folder is opened read-write first so that mFolderId is loaded.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;

class EasLocalMessageFolder$11 implements LockableDatabase.DbCallback<Integer> {
  final EasLocalMessageFolder folder;

  EasLocalMessageFolder$11(EasLocalMessageFolder folder) {
    this.folder = folder;
  }

  @Override
  public Integer doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException {
    try {
      folder.open(Folder.OpenMode.READ_WRITE);
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    }
    Cursor cursor = null;
    try {
      cursor = database.rawQuery("SELECT COUNT(*) FROM Email WHERE FolderId = ?",
          new String[] { Long.toString(folder.mFolderId) });
      // COUNT(*) always yields exactly one row, so moveToFirst succeeds even for an empty folder
      // and the result is then 0.
      cursor.moveToFirst();
      return cursor.getInt(0);
    } finally {
      Utility.closeQuietly(cursor);
    }
  }
}
