/*
 * Looks up one message of this folder by uid and returns it filled from its Email row, or null
 * when no row matches. The folder is opened read-write first so that mFolderId is loaded, and this
 * may create the folder row. Only the first matching row is used, the cursor is always closed, and
 * a MessagingException is wrapped to pass through the callback.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

class EasLocalMessageFolder$4 implements LockableDatabase.DbCallback<IMessage> {
  final EasLocalMessageFolder folder;
  final String uid;

  EasLocalMessageFolder$4(EasLocalMessageFolder folder, String uid) {
    this.folder = folder;
    this.uid = uid;
  }

  @Override
  public IMessage doDbWork(SQLiteDatabase database)
      throws LockableDatabase.WrappedException, UnavailableStorageException {
    try {
      folder.open(Folder.OpenMode.READ_WRITE);
      EasLocalMessage message = new EasLocalMessage(uid, folder);
      Cursor cursor = null;
      try {
        cursor = database.rawQuery("SELECT " + EasLocalMessageStore.GET_MESSAGES_COLS
            + "FROM Email WHERE uid = ? AND FolderId = ?", new String[] { uid, Long.toString(folder.mFolderId) });
        if (!cursor.moveToNext()) {
          return null;
        }
        message.loadFromCursor(cursor, folder.account);
      } finally {
        Utility.closeQuietly(cursor);
      }
      return message;
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    }
  }
}
