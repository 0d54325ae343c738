/*
 * Stores, reads and deletes tasks through a LockableDatabase. Each public operation wraps one of
 * the task callbacks in db.execute(true, ...). The callbacks call back into the package-level
 * helpers here to find rows by uid, convert between cursors, Task objects and ContentValues, and
 * detach categories. saveTask picks insert or one of two update paths, and the batch methods loop
 * over it or over the single-task update and delete. The synchronized static methods share one
 * class-wide lock, so those calls never overlap each other.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.melletix.k9.Account;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TasksDbManager {

    /**
     * Column order here is the position order taskFromCursor reads (0 for TaskId through 17 for
     * FolderId), so adding or moving a column means changing both.
     */
    public static final String[] TASK_PROJECTION = new String[]{
            "Task.TaskId",
            "Task.DateCompleted",
            "Task.DueDate",
            "Task.Importance",
            "Task.OrdinalDate",
            "Task.ReminderSet",
            "Task.ReminderTime",
            "Task.Sensitivity",
            "Task.StartDate",
            "Task.Subject",
            "Task.SubOrdinalDate",
            "Task.UtcDueDate",
            "Task.UtcStartDate",
            "Task.RecurrenceId",
            "Task.Body",
            "Task.Complete",
            "Task.Uid",
            "Task.FolderId"
    };

    private synchronized static void insertTask(LockableDatabase db, final Account acct, final Task task, final boolean trackChanges) throws UnavailableStorageException {
        db.execute(true, new InsertTaskCallback(task, trackChanges, acct));
    }

    private synchronized static void updateTaskById(LockableDatabase db, final Account acct, final Task task, final boolean trackChanges) throws UnavailableStorageException {
        db.execute(true, new UpdateTaskCallback(task, trackChanges, acct));
    }

    private synchronized static void updateTaskByUid(LockableDatabase db, final Account acct, final Task task, final boolean trackChanges) throws UnavailableStorageException {
        db.execute(true, new UpdateTaskByUidCallback(task, trackChanges, acct));
    }

    public synchronized static void deleteTask(LockableDatabase db, final Account acct, final Task task, final boolean trackChanges) throws UnavailableStorageException {
        db.execute(true, new DeleteTaskCallback(task, trackChanges, acct));
    }

    /**
     * Chooses the write path. A task whose uid already has a stored row is updated by uid;
     * otherwise an id of -1 means insert and any other id updates that row. Example: uid "A" with
     * no stored row and id 7 goes to updateTaskById. The existence test loads the full task,
     * recurrence and categories included.
     */
    public static void saveTask(LockableDatabase db, final Account acct, final Task task, final boolean trackChanges) throws UnavailableStorageException {
        if (task.getUid() != null && TasksDbManager.getTaskByUid(db, task.getUid()) != null) {
            TasksDbManager.updateTaskByUid(db, acct, task, trackChanges);
        } else if (task.getTaskId() == -1) {
            TasksDbManager.insertTask(db, acct, task, trackChanges);
        } else {
            TasksDbManager.updateTaskById(db, acct, task, trackChanges);
        }
    }

    /**
     * Saves tasks one by one in list order, each in its own execute call; an exception from any
     * task stops the loop at that task.
     */
    public static void saveTasks(LockableDatabase db, final Account acct, final List<Task> tasks, final boolean trackChanges) throws UnavailableStorageException {
        for (Task task : tasks) {
            TasksDbManager.saveTask(db, acct, task, trackChanges);
        }
    }

    /**
     * Null entries are skipped. Every other task takes the uid update path; if no row has its uid,
     * that update falls back to the task's own id.
     */
    public static void updateTasksByUid(LockableDatabase db, final Account acct, final ArrayList<Task> tasks, final boolean trackChanges) throws UnavailableStorageException {
        for (Task task : tasks) {
            if (task != null) {
                TasksDbManager.updateTaskByUid(db, acct, task, trackChanges);
            }
        }
    }

    /**
     * Each uid is loaded first so the full stored task, with its id and recurrence, is what gets
     * deleted; uids without a row are ignored.
     */
    public static void deleteTasksByUid(LockableDatabase db, final Account acct, final ArrayList<String> taskUids, final boolean trackChanges) throws UnavailableStorageException {
        for (String uid : taskUids) {
            Task task = TasksDbManager.getTaskByUid(db, uid);
            if (task != null) {
                TasksDbManager.deleteTask(db, acct, task, trackChanges);
            }
        }
    }

    /**
     * Returns the task with that id, or null when the callback's list is empty.
     */
    public synchronized static Task getTaskById(LockableDatabase db, final long id) throws UnavailableStorageException {
        List<Task> tasks = db.execute(true, new GetTaskByIdCallback(id));
        if (tasks.size() > 0) {
            return tasks.get(0);
        } else {
            return null;
        }
    }

    private synchronized static Task getTaskByUid(LockableDatabase db, final String uid) throws UnavailableStorageException {
        List<Task> tasks = db.execute(true, new GetTaskByUidCallback(uid));
        if (tasks.size() > 0) {
            return tasks.get(0);
        } else {
            return null;
        }

    }

    /**
     * Works on a raw SQLiteDatabase so the write callbacks can call it inside their own database
     * work. With no matching row it returns a new, empty Task rather than null, so callers test
     * its id before using it.
     */
    static Task findTaskByUid(SQLiteDatabase db, Task taskQry) {
        Task result = new Task();
        Cursor c = null;

        try {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("Task");
            c = qb.query(db, TASK_PROJECTION, "Task.Uid = ?", new String[]{"" + taskQry.getUid()}, null, null, null);

            if (c.moveToNext()) {
                return taskFromCursor(db, c);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * whereClause and values go straight to the query, and the results come back sorted by due
     * date ascending.
     */
    public synchronized static List<Task> getTasks(LockableDatabase db, final String whereClause, final String[] values) throws UnavailableStorageException {
        return db.execute(true, new GetTasksCallback(whereClause, values));
    }

    public synchronized static int getTaskCount(LockableDatabase db) throws UnavailableStorageException {
        return (db.execute(true, new CountTasksCallback()));
    }

    /**
     * Deletes the task's stored category links, then resets each in-memory category id to -1, so
     * the ids of the deleted rows are not carried into the save that follows in the update
     * callbacks.
     */
    static void detachTaskCategories(SQLiteDatabase db, Task task) {
        TaskCategoriesDbManager.deleteTaskCategories(db, task);
        for (Category c : task.getTaskCategories()) {
            c.setCategoryId(-1);
        }
    }

    /**
     * Reads columns by position, matching TASK_PROJECTION. A stored date of 0 or less (NULL reads
     * as 0) becomes a null Date. SubOrdinalDate is read back as its stored string, the recurrence
     * is loaded by its id, and the categories are loaded for the new task.
     */
    static Task taskFromCursor(SQLiteDatabase db, Cursor cursor) {
        Task e = new Task();

        e.setTaskId(cursor.getInt(0));
        e.setDateCompleted(cursor.getLong(1) > 0 ? new Date(cursor.getLong(1)) : null);
        e.setDueDate(cursor.getLong(2) > 0 ? new Date(cursor.getLong(2)) : null);
        e.setImportance(cursor.getInt(3));
        e.setOrdinalDate(cursor.getLong(4) > 0 ? new Date(cursor.getLong(4)) : null);
        e.setReminderSet(cursor.getInt(5) == 1);
        e.setReminderTime(cursor.getLong(6) > 0 ? new Date(cursor.getLong(6)) : null);
        e.setSensitivity(cursor.getInt(7));
        e.setStartDate(cursor.getLong(8) > 0 ? new Date(cursor.getLong(8)) : null);
        e.setSubject(cursor.getString(9));
        e.setSubOrdinalDate(cursor.getString(10));
        e.setUtcDueDate(cursor.getLong(11) > 0 ? new Date(cursor.getLong(11)) : null);
        e.setUtcStartDate(cursor.getLong(12) > 0 ? new Date(cursor.getLong(12)) : null);
        // The column holds -1 when the task was saved without a recurrence, and that value is
        // passed on as is.
        e.setRecurrence(RecurrenceDbManager.getRecurrence(db, cursor.getInt(13)));
        e.setBody(cursor.getString(14));
        e.setComplete(cursor.getInt(15) == 1 ? true : false);
        e.setUid(cursor.getString(16));
        e.setFolderId(cursor.getString(17));
        e.setTaskCategories(TaskCategoriesDbManager.getTaskCategories(db, e));

        return e;

    }

    /**
     * Builds the column values for both insert and update. TaskId is left out, so an update never
     * changes a row's id. Dates become epoch milliseconds or NULL, and booleans become 1 or 0, the
     * forms taskFromCursor reads back. Example: a due date of new Date(1000) is stored as 1000,
     * and a task with no recurrence stores RecurrenceId -1.
     */
    static ContentValues toContentValues(Task task) {
        ContentValues values = new ContentValues();

        values.put("DateCompleted", task.getDateCompleted() != null ? task.getDateCompleted().getTime() : null);
        values.put("DueDate", task.getDueDate() != null ? task.getDueDate().getTime() : null);
        values.put("Importance", task.getImportance());
        values.put("OrdinalDate", task.getOrdinalDate() != null ? task.getOrdinalDate().getTime() : null);
        values.put("ReminderSet", task.getReminderSet() ? 1 : 0);
        values.put("ReminderTime", task.getReminderTime() != null ? task.getReminderTime().getTime() : null);
        values.put("Sensitivity", task.getSensitivity());
        values.put("StartDate", task.getStartDate() != null ? task.getStartDate().getTime() : null);
        values.put("Subject", task.getSubject());
        values.put("SubOrdinalDate", task.getSubOrdinalDate());
        values.put("UtcDueDate", task.getUtcDueDate() != null ? task.getUtcDueDate().getTime() : null);
        values.put("UtcStartDate", task.getUtcStartDate() != null ? task.getUtcStartDate().getTime() : null);
        values.put("RecurrenceId", task.getRecurrence() != null ? task.getRecurrence().getRecurrenceId() : -1);
        values.put("Complete", task.getComplete() ? 1 : 0);
        values.put("Body", task.getBody());
        values.put("Uid", task.getUid());
        values.put("FolderId", task.getFolderId());

        return values;
    }

    /**
     * Deletes every task, category link and changelog row in one callback.
     */
    public static void clearTasks(LockableDatabase db) throws UnavailableStorageException {
        db.execute(true, new ClearTasksCallback());
    }

}
