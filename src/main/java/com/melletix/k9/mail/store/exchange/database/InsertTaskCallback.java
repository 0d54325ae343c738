/*
 * Adds a new task row with its recurrence and categories, optionally logs an INSERTED change, and
 * resets the task's reminder for the account. The passed Task is updated in place with its new id.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.mail.exchange.calendar.AlarmEventManager;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;

final class InsertTaskCallback implements LockableDatabase.DbCallback<Void> {

    final Task task;
    final boolean trackChanges;
    final Account acct;

    InsertTaskCallback(Task task, boolean trackChanges, Account acct) {
        this.task = task;
        this.trackChanges = trackChanges;
        this.acct = acct;
    }

    @Override
    public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {

        // The recurrence is saved first so that toContentValues reads its recurrence id at the
        // moment the row is built; its start is taken from the due date.
        if (task.getRecurrence() != null) {
            task.getRecurrence().setRecurrenceId(-1);
            task.getRecurrence().setStart(task.getDueDate());
            RecurrenceDbManager.saveRecurrence(db, task.getRecurrence());
        }

        // insert returns -1 on failure, and that value is stored as the task's id before the
        // categories are saved.
        long taskId = db.insert("Task", null, TasksDbManager.toContentValues(task));
        task.setTaskId(taskId);
        TaskCategoriesDbManager.saveTaskCategories(db, task);

        if (trackChanges) {
            TaskChangelogDbManager.recordChange(db, task.getTaskId(), task.getUid(), TaskChangelogDbManager$TaskChangeType.INSERTED);
        }

        AlarmEventManager.cancelTaskReminder(db, task, acct.getUuid(), false);
        AlarmEventManager.scheduleTaskReminder(db, task, acct.getUuid());

        return null;
    }

}
