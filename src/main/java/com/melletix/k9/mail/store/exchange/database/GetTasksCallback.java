/*
 * Runs a caller-supplied filter against the Task table inside a database callback and turns every
 * matching row into a Task, ordered by due date.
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

final class GetTasksCallback implements LockableDatabase.DbCallback<List<Task>> {

    final String selection;
    final String[] selectionArgs;

    /**
     * selection is an SQL WHERE fragment whose ? placeholders are filled from selectionArgs in
     * order; a null selection returns all tasks.
     */
    GetTasksCallback(String selection, String[] selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
    }

    @Override
    public List<Task> doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
        ArrayList<Task> result = new ArrayList<Task>();
        Cursor c = null;

        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Task");

            // In SQLite, ascending order puts rows with a NULL due date before dated ones.
            c = qb.query(db,
                    TasksDbManager.TASK_PROJECTION,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    "Task.DueDate ASC");

            // No match gives an empty list.
            while (c.moveToNext()) {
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
