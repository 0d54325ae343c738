package com.melletix.k9.mail.store;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;

import java.io.IOException;

/**
 * Database callback that saves a message's part tree for saveParts.
 */
class PartDataAccess$1 implements LockableDatabase.DbCallback {
    
  final PartDataAccess owner;
  final IMessage message;
  final long messageId;
  /**
   * Passed on as forceInsert. When true, every part gets a new row.
   */
  final boolean replaceExisting;

  PartDataAccess$1(PartDataAccess owner, IMessage message,
      long messageId, boolean replaceExisting) {
    this.owner = owner;
    this.message = message;
    this.messageId = messageId;
    this.replaceExisting = replaceExisting;
  }

  @Override
  public Object doDbWork(final SQLiteDatabase db) throws LockableDatabase.WrappedException,
  UnavailableStorageException {
    return saveParts(db);
  }

  public Void saveParts(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
    try {
      // The message is the root, saved with parent -1, which loadPart treats as the root marker.
      owner.saveAttachmentTree(db, message, messageId, -1L, replaceExisting);
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    } catch (IOException e) {
      throw new LockableDatabase.WrappedException(e);
    }
    return null;
  };
}
