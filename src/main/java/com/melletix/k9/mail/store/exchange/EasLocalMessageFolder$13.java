/*
 * Deletes the Email rows matched by a caller-supplied WHERE clause. The clause text is
 * concatenated into the SQL, while whereArgs are bound to its ? placeholders, so their counts must
 * agree. clearMessagesWhere removes parts before calling this.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

class EasLocalMessageFolder$13 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final String whereClause;
  final String[] whereArgs;

  EasLocalMessageFolder$13(EasLocalMessageFolder folder, String whereClause, String[] whereArgs) {
    this.folder = folder;
    this.whereClause = whereClause;
    this.whereArgs = whereArgs;
  }

  @Override
  public Void doDbWork(SQLiteDatabase database)
      throws LockableDatabase.WrappedException, UnavailableStorageException {
    database.execSQL("DELETE FROM Email WHERE " + whereClause, whereArgs);
    return null;
  }
}
