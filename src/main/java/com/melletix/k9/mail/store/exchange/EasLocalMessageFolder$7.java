package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.MLog;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.ArrayList;

/**
 * Loads messages for a given SELECT into the messages list and returns how many were loaded. Each
 * message is reported to the listener with its position and a total of -1. The fields must be
 * assigned before execution, as the class has no constructor. An exception is logged, and the
 * count reached so far is returned.
 */
class EasLocalMessageFolder$7 implements LockableDatabase.DbCallback<Integer> {
  String selectQuery;
  String[] selectArgs;
  AbstractLocalMessageFolder folder;
  ArrayList messages;
  MessageRetrievalListener listener;
  boolean fetchAll;
  EasLocalMessageFolder owner;

  @Override
  public Integer doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException {
    Cursor cursor = null;
    int i = 0;
    try {
      // the first ten messages, then the rest
      cursor = database.rawQuery(selectQuery + " LIMIT 10", selectArgs);
      while (cursor.moveToNext()) {
        EasLocalMessage message = new EasLocalMessage(null, folder);
        message.loadFromCursor(cursor, owner.account);
        messages.add(message);
        if (listener != null) {
          listener.onMessageLoaded(message, i, -1);
        }
        i++;
      }
      cursor.close();
      // In SQLite, LIMIT -1 means no limit, so this reads the rows after the first ten. The loop
      // stops when rows run out or, unless fetchAll is set, once the total loaded reaches the
      // account's local folder size: a size of 25 gives 10 rows before plus 15 here.
      cursor = database.rawQuery(selectQuery + " LIMIT -1 OFFSET 10", selectArgs);
      do {
        if (!cursor.moveToNext()) {
          break;
        }
        EasLocalMessage message = new EasLocalMessage(null, folder);
        message.loadFromCursor(cursor, owner.account);
        messages.add(message);
        if (listener != null) {
          listener.onMessageLoaded(message, i, -1);
        }
        i++;
      } while (fetchAll || i < owner.account.getLocalFolderSize());
    } catch (Exception e) {
      MLog.error(MLog.getTag(this), "Got an exception: " + e.getMessage());
    } finally {
      Utility.closeQuietly(cursor);
    }
    return i;
  }
}
