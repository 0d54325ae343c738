/*
 * Updates the stored task matching the passed Task and refreshes its related data. The id comes
 * from the row with the same uid when there is one. The old recurrence is deleted and a new one
 * saved with the due date as its start, then the row is updated and the categories are detached
 * and saved again. An UPDATED change is logged when asked, and the reminder is cancelled, then
 * scheduled.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.Account;
import com.melletix.k9.mail.exchange.calendar.AlarmEventManager;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;

final class UpdateTaskCallback implements LockableDatabase.DbCallback<Void> {

    final Task task;
    final boolean trackChanges;
    final Account acct;

    UpdateTaskCallback(Task task, boolean trackChanges, Account acct) {
        this.task = task;
        this.trackChanges = trackChanges;
        this.acct = acct;
    }

    @Override
    public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
        Task cur = TasksDbManager.findTaskByUid(db, task);

        // Without a uid match, the task's own id selects the row; if none has it, nothing is
        // updated but the later steps still run.
        if (cur.getTaskId() > 0) {
            task.setTaskId(cur.getTaskId());
        }

        RecurrenceDbManager.deleteRecurrence(db, task.getRecurrence());
        if (task.getRecurrence() != null) {
            task.getRecurrence().setRecurrenceId(-1);
            task.getRecurrence().setStart(task.getDueDate());
            RecurrenceDbManager.saveRecurrence(db, task.getRecurrence());
        }
        db.update("Task", TasksDbManager.toContentValues(task), "Task.TaskId = ?", new String[]{"" + task.getTaskId()});
        // Detaching removes the stored links first, so the save that follows starts from none for
        // this task.
        TasksDbManager.detachTaskCategories(db, task);
        TaskCategoriesDbManager.saveTaskCategories(db, task);

        if (trackChanges) {
            TaskChangelogDbManager.recordChange(db, task.getTaskId(), task.getUid(), TaskChangelogDbManager$TaskChangeType.UPDATED);
        }

        AlarmEventManager.cancelTaskReminder(db, task, acct.getUuid(), false);
        AlarmEventManager.scheduleTaskReminder(db, task, acct.getUuid());

        return null;
    }

}
