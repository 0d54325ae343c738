/*
 * Loads a single task by its numeric id inside a database callback, returning a list that holds
 * the matching task or is empty when no row has that id.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.List;

final class GetTaskByIdCallback implements LockableDatabase.DbCallback<List<Task>> {

    final long taskId;

    GetTaskByIdCallback(long taskId) {
        this.taskId = taskId;
    }

    @Override
    public List<Task> doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {

        List<Task> result = new ArrayList<Task>();
        Cursor c = null;

        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Task");

            // The id is bound as text through the selection argument; only the first matching row
            // is read, and taskFromCursor also loads its recurrence and categories.
            c = qb.query(db,
                    TasksDbManager.TASK_PROJECTION,
                    "Task.TaskId = ?",
                    new String[]{"" + taskId},
                    null,
                    null,
                    null);

            if (c.moveToNext()) {
                result.add(TasksDbManager.taskFromCursor(db, c));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

}
