package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

/**
 * Returns the message with this uid in this folder, or null when there is none. When the uid finds
 * nothing, it retries by message id, if the message has one.
 */
class EasLocalMessageFolder$10 implements LockableDatabase.DbCallback<IMessage> {
  final EasLocalMessageFolder folder;
  final String uid;
  final String messageId;

  EasLocalMessageFolder$10(EasLocalMessageFolder folder, String uid, String messageId) {
    this.folder = folder;
    this.uid = uid;
    this.messageId = messageId;
  }

  @Override
  public IMessage doDbWork(SQLiteDatabase database)
      throws LockableDatabase.WrappedException, UnavailableStorageException {
    try {
      folder.open(Folder.OpenMode.READ_WRITE);
      EasLocalMessage message = new EasLocalMessage(uid, folder);
      message.setMessageId(messageId);
      Cursor cursor = null;
      try {
        cursor = queryByUid(database, message);
        if (cursor.moveToNext()) {
          message.loadFromCursor(cursor, folder.account);
          return message;
        }

        // fallback: look the message up by its message id
        Utility.closeQuietly(cursor);
        if (messageId == null) {
          return null;
        }
        cursor = queryByMessageId(database, message);
        if (!cursor.moveToNext()) {
          return null;
        }
        message.loadFromCursor(cursor, folder.account);
        // a match by message id only counts for locally created messages
        if (message.getUid().startsWith("K9LOCAL:")) {
          return message;
        }
      } finally {
        Utility.closeQuietly(cursor);
      }
      return null;
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    }
  }

  private Cursor queryByMessageId(SQLiteDatabase database, EasLocalMessage message) throws MessagingException {
    // getText() supplies the message-id value for this query.
    return database.rawQuery("SELECT " + EasLocalMessageStore.GET_MESSAGES_COLS
        + "FROM Email WHERE message_id = ? AND FolderId = ?",
        new String[] { message.getText(), Long.toString(folder.mFolderId) });
  }

  private Cursor queryByUid(SQLiteDatabase database, EasLocalMessage message) {
    return database.rawQuery("SELECT " + EasLocalMessageStore.GET_MESSAGES_COLS
        + "FROM Email WHERE uid = ? AND FolderId = ?",
        new String[] { message.getUid(), Long.toString(folder.mFolderId) });
  }
}
