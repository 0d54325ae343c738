/*
 * Rewrites a stored task from the passed Task. It resolves the row id by uid, replaces the
 * recurrence, updates the Task row and re-saves the category links. It then optionally logs an
 * UPDATED change and reschedules the reminder for the account.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.mail.exchange.calendar.AlarmEventManager;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;

final class UpdateTaskByUidCallback implements LockableDatabase.DbCallback<Void> {

    final Task task;
    final boolean trackChanges;
    final Account acct;

    UpdateTaskByUidCallback(Task task, boolean trackChanges, Account acct) {
        this.task = task;
        this.trackChanges = trackChanges;
        this.acct = acct;
    }

    @Override
    public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
        Task cur = TasksDbManager.findTaskByUid(db, task);

        // If a row with the uid exists, its id wins over the task's own; otherwise the task's id
        // is used. If no row has that id either, the update changes nothing while the later steps
        // still run.
        if (cur.getTaskId() > 0) {
            task.setTaskId(cur.getTaskId());
        }

        // The recurrence is replaced before the row update so that toContentValues picks up the
        // new recurrence id, with the due date as its start.
        RecurrenceDbManager.deleteRecurrence(db, task.getRecurrence());
        if (task.getRecurrence() != null) {
            task.getRecurrence().setRecurrenceId(-1);
            task.getRecurrence().setStart(task.getDueDate());
            RecurrenceDbManager.saveRecurrence(db, task.getRecurrence());
        }
        db.update("Task", TasksDbManager.toContentValues(task), "Task.TaskId = ?", new String[]{"" + task.getTaskId()});
        TasksDbManager.detachTaskCategories(db, task);
        // Detaching first removes the stored links, so this save starts from none for the task.
        TaskCategoriesDbManager.saveTaskCategories(db, task);

        if (trackChanges) {
            TaskChangelogDbManager.recordChange(db, task.getTaskId(), task.getUid(), TaskChangelogDbManager$TaskChangeType.UPDATED);
        }

        AlarmEventManager.cancelTaskReminder(db, task, acct.getUuid(), false);
        AlarmEventManager.scheduleTaskReminder(db, task, acct.getUuid());

        return null;
    }

}
