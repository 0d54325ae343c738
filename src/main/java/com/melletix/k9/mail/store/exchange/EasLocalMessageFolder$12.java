/*
 * Applies a prepared set of column values to one Email row in a single UPDATE inside the database
 * callback. The caller builds the values, and changeUid passes only the new uid. The number of
 * rows changed is not used, and the result is always null.
 */
package com.melletix.k9.mail.store.exchange;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

class EasLocalMessageFolder$12 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final ContentValues values;
  final IMessage message;

  EasLocalMessageFolder$12(EasLocalMessageFolder folder, ContentValues values, IMessage message) {
    this.folder = folder;
    this.values = values;
    this.message = message;
  }

  @Override
  public Void doDbWork(SQLiteDatabase database)
      throws LockableDatabase.WrappedException, UnavailableStorageException {
    database.update("Email", values, "EmailId = ?", new String[] { Long.toString(message.getSize()) });
    return null;
  }
}
