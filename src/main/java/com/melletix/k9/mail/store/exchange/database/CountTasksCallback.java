/*
 * Counts the rows of the Task table inside a database callback by running an unfiltered query with
 * the full task projection and returning the cursor's row count.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

final class CountTasksCallback implements LockableDatabase.DbCallback<Integer> {

    @Override
    public Integer doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {

        Cursor c = null;

        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Task");

            c = qb.query(db,
                    TasksDbManager.TASK_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null);

            // An empty table yields 0; the finally block closes the cursor whether or not the
            // query succeeds.
            return c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

}
