/*
 * Deletes every attachment linked to one message. For each AttachmentId joined through
 * EmailAttachments, it removes the link row, the Attachment row, and the file named by that id in
 * the account's attachment directory. The row deletes run in one transaction that commits only if
 * the whole loop finishes; any exception rolls them back and is rethrown wrapped. File deletions
 * take effect at once and are not undone by a rollback.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.K9;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.StorageManager;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.io.File;

class EasLocalMessageFolder$9 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final long messageId;

  EasLocalMessageFolder$9(EasLocalMessageFolder folder, long messageId) {
    this.folder = folder;
    this.messageId = messageId;
  }

  @Override
  public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
    Cursor messagesCursor = null;
    try {
      /*
       * Delete the attachment files and their metadata records.
       */
      messagesCursor = db.rawQuery("select Attachment.AttachmentId from Attachment inner join EmailAttachments on Attachment.AttachmentId = EmailAttachments.AttachmentId where EmailAttachments.EmailId = ?", new String[] { Long.toString(messageId) });

      File attachmentDirectory = StorageManager.getInstance(K9.app)
          .getAttachmentDirectory(folder.preferenceIdPrefix, folder.database.getStorageProviderId());
      try {
        db.beginTransaction();
        while (messagesCursor.moveToNext()) {
          long attachmentId = messagesCursor.getLong(0);
          db.delete("EmailAttachments", "EmailAttachments.EmailId = ? and EmailAttachments.AttachmentId = ?", new String[] { Long.toString(messageId), Long.toString(attachmentId) });
          db.delete("Attachment", "AttachmentId = ?", new String[] { Long.toString(attachmentId) });
          File file = new File(attachmentDirectory, Long.toString(attachmentId));
          if (file.exists()) {
            file.delete();
          }
        }
        db.setTransactionSuccessful();
      } catch (Exception e) {
        // failures leave the transaction unsuccessful
        throw new LockableDatabase.WrappedException(e);
      } finally {
        // endTransaction commits when setTransactionSuccessful was reached and rolls back
        // otherwise. The cursor is closed afterwards by the outer finally.
        db.endTransaction();
      }
    } finally {
      Utility.closeQuietly(messagesCursor);
    }
    return null;
  }
}
