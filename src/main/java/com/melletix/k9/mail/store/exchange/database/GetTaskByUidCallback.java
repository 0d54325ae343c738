/*
 * Loads the task whose Uid column equals the given uid inside a database callback, returning a
 * one-element list, or an empty list when nothing matches.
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

final class GetTaskByUidCallback implements LockableDatabase.DbCallback<List<Task>> {

    final String uid;

    GetTaskByUidCallback(String uid) {
        this.uid = uid;
    }

    @Override
    public List<Task> doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {

        ArrayList<Task> result = new ArrayList<Task>();
        Cursor c = null;

        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Task");

            // Concatenating with an empty string turns a null uid into the text "null", so the
            // query never receives a null argument.
            c = qb.query(db,
                    TasksDbManager.TASK_PROJECTION,
                    "Task.Uid = ?",
                    new String[]{"" + uid},
                    null,
                    null,
                    null);

            // Only the first row is converted, even if several rows share the uid.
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
