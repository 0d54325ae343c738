/*
 * Removes the parts stored for one message. Each part id found for the message names a file in the
 * account's attachment directory; that file is deleted when present, and then all of the message's
 * rows in parts are deleted. The ids are read before the DELETE because afterwards they can no
 * longer be found. A file that cannot be deleted is skipped, so the rows are still removed, and
 * the cursor is closed in every case.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.K9;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.StorageManager;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.io.File;

class EasLocalMessageFolder$2 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final long messageId;

  EasLocalMessageFolder$2(EasLocalMessageFolder folder, long messageId) {
    this.folder = folder;
    this.messageId = messageId;
  }

  @Override
  public Void doDbWork(SQLiteDatabase database)
      throws LockableDatabase.WrappedException, UnavailableStorageException {
    Cursor cursor = null;
    try {
      cursor = database.query("parts", new String[] { "id" }, "message_id = ?",
          new String[] { Long.toString(messageId) }, null, null, null);
      File attachmentDirectory = StorageManager.getInstance(K9.app)
          .getAttachmentDirectory(folder.preferenceIdPrefix, folder.database.getStorageProviderId());
      while (cursor.moveToNext()) {
        long attachId = cursor.getLong(0);
        try {
          File file = new File(attachmentDirectory, Long.toString(attachId));
          if (file.exists()) {
            file.delete();
          }
        } catch (Exception e) {
          // files that cannot be removed are skipped
        }
      }
      database.execSQL("DELETE FROM parts WHERE message_id = ?", new Object[] { messageId });
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return null;
  }
}
