package com.melletix.k9.mail.store.exchange;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.Date;

/**
 * Builds the listing query for the messages from start to end, counted from 1 (all for -1), which
 * the helper takes as a row count and the rows skipped. Deleted rows are left out unless
 * includeDeleted is set, and with earliestDate only later rows are returned. The date is written
 * into the SQL as a millisecond literal; only the folder id is bound. With unreadFirst, the LIKE
 * test yields 0 for unread and 1 for read, so unread messages sort first, then newest first within
 * each group.
 */
class EasLocalMessageFolder$6 implements LockableDatabase.DbCallback<IMessage[]> {
  final EasLocalMessageFolder folder;
  final MessageRetrievalListener listener;
  final boolean includeDeleted;
  final Date earliestDate;
  final boolean unreadFirst;
  final int start;
  final int end;

  EasLocalMessageFolder$6(EasLocalMessageFolder folder, MessageRetrievalListener listener, boolean includeDeleted,
      Date earliestDate, boolean unreadFirst, int start, int end) {
    this.folder = folder;
    this.listener = listener;
    this.includeDeleted = includeDeleted;
    this.earliestDate = earliestDate;
    this.unreadFirst = unreadFirst;
    this.start = start;
    this.end = end;
  }

  @Override
  public IMessage[] doDbWork(SQLiteDatabase database)
      throws LockableDatabase.WrappedException, UnavailableStorageException {
    try {
      folder.open(Folder.OpenMode.READ_WRITE);
      return EasLocalStoreHelper.getMessages(listener, folder,
          new StringBuilder().append("SELECT ").append(EasLocalMessageStore.GET_MESSAGES_COLS)
              .append("FROM Email WHERE ").append(includeDeleted ? "" : "deleted = 0 AND ")
              .append(earliestDate == null ? "" : "DateReceived > " + earliestDate.getTime() + " AND ")
              .append(" FolderId = ? ")
              .append(" ORDER BY ").append(unreadFirst ? " flags like \"%SEEN%\", " : "").append(" DateReceived DESC")
              .toString(),
          new String[] { Long.toString(folder.mFolderId) }, true, folder.database, folder.account,
          start < 0 ? start : end - start + 1, start - 1);
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    }
  }
}
