/*
 * Deletes the stored parts of every Email row in this folder whose uid matches. It walks each
 * matching EmailId and calls deletePartsForMessage, which runs a second database callback for that
 * row. A MessagingException from that call is wrapped in WrappedException so it can leave
 * doDbWork. The cursor is closed in every case, and the result is always null.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

class EasLocalMessageFolder$1 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final String uid;

  EasLocalMessageFolder$1(EasLocalMessageFolder folder, String uid) {
    this.folder = folder;
    this.uid = uid;
  }

  @Override
  public Void doDbWork(SQLiteDatabase database)
      throws LockableDatabase.WrappedException, UnavailableStorageException {
    Cursor cursor = null;
    try {
      cursor = database.query("Email", new String[] { "EmailId" }, "FolderId = ? AND uid = ?",
          new String[] { Long.toString(folder.mFolderId), uid }, null, null, null);
      while (cursor.moveToNext()) {
        long messageId = cursor.getLong(0);
        folder.deletePartsForMessage(messageId);
      }
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    } finally {
      Utility.closeQuietly(cursor);
    }
    return null;
  }
}
