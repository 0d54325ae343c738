/*
 * Reads one task changelog row from a cursor into a change id, a task id, a uid and a change type,
 * and exposes all but the change id.
 */
package com.melletix.k9.mail.store.exchange.data;

import android.database.Cursor;

import com.melletix.k9.mail.store.exchange.database.TaskChangelogDbManager$TaskChangeType;

public class TaskChange {

    private long changeId;
    private long taskId;
    private String uid;

    private TaskChangelogDbManager$TaskChangeType changeType;

    public long getTaskId() {
        return taskId;
    }

    public String getUid() {
        return uid;
    }

    public TaskChangelogDbManager$TaskChangeType getChangeType() {
        return changeType;
    }

    /**
     * Columns are read by position in TaskChangelogDbManager.taskChangeColumns order: 0 change id,
     * 1 task id, 2 uid, 3 TaskChangeType ordinal.
     */
    public TaskChange(Cursor cursor) {
        changeId = cursor.getLong(0);
        taskId = cursor.getLong(1);
        uid = cursor.getString(2);
        // The stored int is used as an index into TaskChangeType.values(), so a value outside that
        // range throws.
        changeType = TaskChangelogDbManager$TaskChangeType.values()[cursor.getInt(3)];
    }

}
