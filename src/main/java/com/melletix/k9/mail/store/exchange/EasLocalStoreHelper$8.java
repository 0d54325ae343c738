/*
 * Loads messages for a folder using a caller-supplied SELECT, in two rounds: first at most 10
 * rows, then, when more were requested, the rest starting right after them. Each row becomes an
 * EasLocalMessage that is appended to the caller's list and reported to the listener with its
 * running index and a total of -1. Any exception is logged and ends loading early. The number of
 * messages loaded so far is returned.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.ArrayList;

final class EasLocalStoreHelper$8 implements LockableDatabase.DbCallback<Integer> {
	final String sql;
	final int limit;
	final int offset;
	final String[] selectionArgs;
	final AbstractLocalMessageFolder folder;
	final Account account;
	final ArrayList messages;
	final MessageRetrievalListener listener;
	final boolean loadAll;

	@Override
	public Integer doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
		return queryMessages(db);
	}

	public Integer queryMessages(SQLiteDatabase db) throws LockableDatabase.WrappedException {//rawQuery一个数据库
		Cursor cursor = null;
		int startCount = 0;
		try {
			// First round: a limit from 0 to 9 is used as is, and any other limit becomes 10.
			// OFFSET is added only for an offset of 0 or more. With limit 25 and offset 5 this
			// reads LIMIT 10 OFFSET 5.
			cursor = db.rawQuery(this.sql + " LIMIT "
					+ (this.limit >= 0 && this.limit < 10 ? this.limit : 10)
					+ (this.offset >= 0 ? " OFFSET " + this.offset : ""), this.selectionArgs);

			while (cursor.moveToNext()) {
				EasLocalMessage message = new EasLocalMessage(null, this.folder);
				message.populateFromCursor(cursor, this.account);
				this.messages.add(message);
				if (this.listener != null) {
					this.listener.onMessageLoaded(message, startCount, -1);
				}

				++startCount;
			}

			// The first cursor is closed here before the variable is reused, since finally only
			// sees the last cursor assigned.
			cursor.close();
			// The second round runs only for a limit of -1 or above 10. Continuing with limit 25
			// and offset 5, it reads LIMIT 15 OFFSET 15. For limit -1 it reads LIMIT -11, which
			// SQLite treats as no limit. A limit of exactly 10, or below -1, stops after the first
			// round.
			if (this.limit == -1 || this.limit > 10) {
				cursor = db.rawQuery(
						this.sql + " LIMIT " + (this.limit - 10) + " OFFSET "
								+ ((this.offset >= 0 ? this.offset : 0) + 10), this.selectionArgs);

				while (cursor.moveToNext()) {
					EasLocalMessage message = new EasLocalMessage(null, this.folder);
					message.populateFromCursor(cursor, this.account);
					this.messages.add(message);
					if (this.listener != null) {
						this.listener.onMessageLoaded(message, startCount, -1);
					}

					++startCount;/*数据库读取最多消息数量*/
					// The loadAll cap is checked only in the second round, but it counts rows from
					// both rounds.
					if (this.loadAll && startCount >= this.account.getLocalFolderSize()) {
						break;
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and not rethrown, so the caller receives a partial list and count.
			MLog.error(MLog.getTag(this), "Got an exception: " + e.getMessage());
		} finally {
			Utility.closeQuietly(cursor);
		}

		return Integer.valueOf(startCount);
	}


	EasLocalStoreHelper$8(String sql, int limit, int offset, String[] selectionArgs, AbstractLocalMessageFolder folder,
			Account account, ArrayList messages, MessageRetrievalListener listener, boolean loadAll) {
		this.sql = sql;
		this.limit = limit;
		this.offset = offset;
		this.selectionArgs = selectionArgs;
		this.folder = folder;
		this.account = account;
		this.messages = messages;
		this.listener = listener;
		this.loadAll = loadAll;
	}
}
