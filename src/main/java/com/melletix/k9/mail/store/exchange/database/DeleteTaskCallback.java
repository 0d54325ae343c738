/*
 * Removes one task from the database. It looks up the stored row by the task's uid, then deletes
 * the task's recurrence, its category links and its Task row. It optionally logs a DELETED change
 * and cancels the task's reminder for the account.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.mail.exchange.calendar.AlarmEventManager;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;

final class DeleteTaskCallback implements LockableDatabase.DbCallback<Void> {

    final Task task;
    final boolean trackChanges;
    final Account acct;

    DeleteTaskCallback(Task task, boolean trackChanges, Account acct) {
        this.task = task;
        this.trackChanges = trackChanges;
        this.acct = acct;
    }

    @Override
    public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {

        Task cur = TasksDbManager.findTaskByUid(db, task);

        // When no row has the uid, the returned task's id is not above 0, so the passed task keeps
        // its own id and that id drives every delete that follows.
        if (cur.getTaskId() > 0) {
            task.setTaskId(cur.getTaskId());
        }

        RecurrenceDbManager.deleteRecurrence(db, task.getRecurrence());

        TaskCategoriesDbManager.deleteTaskCategories(db, task);
        db.delete("Task", "Task.TaskId = ?", new String[]{"" + task.getTaskId()});

        if (trackChanges) {
            TaskChangelogDbManager.recordChange(db, task.getTaskId(), task.getUid(), TaskChangelogDbManager$TaskChangeType.DELETED);
        }

        AlarmEventManager.cancelTaskReminder(db, task, acct.getUuid(), false);

        return null;
    }
}
