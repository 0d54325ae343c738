/*
 * Loads tasks from the account's local database on a background thread, using the given selection
 * and arguments, and hands them to the adapter's fragment. A null result marks a failed query,
 * while an empty list means nothing matched. On the main thread, updateTasks runs only for a
 * non-null result, and onLoadFinished runs in both cases.
 */
package com.melletix.k9.mail.exchange.tasks;

import android.os.AsyncTask;

import com.melletix.k9.Account;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.util.LinkedList;
import java.util.List;

public class TasksLoaderAsyncTask extends AsyncTask<Void, Void, List<Task>> {

    private Account account;
    private TasksAdapter adapter;
    private String selection;
    private String[] selectionArgs;
    /**
     * Passed unchanged to the fragment's updateTasks.
     */
    private boolean keepCompleted;

    public TasksLoaderAsyncTask(Account account, TasksAdapter adapter, String selection,
                                String[] selectionArgs, boolean keepCompleted) {
        this.account = account;
        this.adapter = adapter;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.keepCompleted = keepCompleted;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<Task> doInBackground(Void... params) {
        List<Task> tasks = new LinkedList<>();
        try {
            tasks.addAll(TasksDbManager.getTasks(account.getLocalStore().getDatabase(), selection, selectionArgs));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return tasks;
    }

    @Override
    protected void onPostExecute(List<Task> tasks) {
        super.onPostExecute(tasks);

        // updateTasks writes the loaded range into the header or footer and populates the list.
        if (tasks != null) {
            adapter.fragment.updateTasks(tasks, keepCompleted);
        }

        // Runs on both success and failure, so the fragment always learns that loading has ended.
        adapter.fragment.onLoadFinished();
    }
}
