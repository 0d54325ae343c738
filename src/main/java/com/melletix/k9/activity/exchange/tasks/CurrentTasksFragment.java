/*
 * Lists tasks due from today's midnight onward, four weeks at a time, together with overdue tasks
 * that are not complete. setupAdapter sets the range start to midnight and the end four weeks
 * later, and initLoader builds the matching arguments for the first query. Each call to
 * refreshActionMode moves the end forward by 28 days for the next query, and queryTasks runs it in
 * a TasksLoaderAsyncTask bound to the adapter. updateTasks writes the loaded end date into the
 * footer, clears showEmptyHint and hands the tasks to populateTasks.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.melletix.k9.mail.exchange.tasks.CurrentTasksAdapter;
import com.melletix.k9.mail.exchange.tasks.TasksLoaderAsyncTask;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.meldetro.securemail.R;

public class CurrentTasksFragment extends TasksFragment {

    @Override
    public void initViews() {

        listView.setOnScrollListener(new CurrentTasksFragment$1(this));
    }

    @Override
    public void createAdapter() {
        // Add footer view
        LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is both the load-more button and the label showing where the loaded range
        // ends.
        titleView = (TextView) li.inflate(R.layout.exchange_calendar_agenda_header_footer, null);
        listView.addFooterView(titleView);
        titleView.setOnClickListener(new CurrentTasksFragment$2(this));
    }

    // Moves the loaded range 28 days forward and returns the four weeks ending at the new end
    final String[] refreshActionMode() {
        // Each call moves lastLoadTime. Starting from midnight + 28 days, the first call sets it
        // to midnight + 56 days and returns [midnight + 28 days, midnight + 56 days].
        lastLoadTime += DateUtils.DAY_IN_MILLIS * 28;
        return new String[] {
                Long.toString(lastLoadTime - (DateUtils.WEEK_IN_MILLIS * 4)), Long.toString(lastLoadTime)
        };
    }

    @Override
    public void setupAdapter() {

        // The adapter is created once and reused, while the range below is reset on every call.
        if (adapter == null) {
            int selectorColor = displayMetrics.widthPixels;
            adapter = new CurrentTasksAdapter(getActivity(), selectorColor, account, this);
        }

        // load refresh times
        Time timeTo = new Time();
        timeTo.set(System.currentTimeMillis());
        // Setting the time to midnight makes the range start at the beginning of today.
        // toMillis(true) ignores the daylight saving flag.
        timeTo.hour = 0;
        timeTo.minute = 0;
        timeTo.second = 0;
        lastRefreshTime = timeTo.toMillis(true);
        lastLoadTime = lastRefreshTime + (DateUtils.WEEK_IN_MILLIS * 4);
        // sortColumn holds only the due-date range clause, and later loads pass it alone as the
        // selection. Only selection also includes the overdue clause.
        sortColumn = "Task.DueDate BETWEEN ? AND ?";
        selection = "(" + sortColumn + ") OR (Task.DueDate<? AND Task.Complete=?)";
    }

    @Override
    public void initLoader() {
        // The values follow the placeholders in selection, in order: range start, range end, the
        // current time as the overdue bound, and 0 for Complete.
        selectionArgs = new String[] {
                Long.toString(lastRefreshTime), Long.toString(lastLoadTime), Long.toString(new Date().getTime()), "0"
        };
    }

    @Override
    public void queryTasks(String selection, String[] selectionArgs, boolean forceRestart) {
        loaderTask = new TasksLoaderAsyncTask(account, adapter, selection, selectionArgs, forceRestart);
        loaderTask.execute();
    }

    @Override
    public void populateTasks(List<Task> result1, boolean notify) {
        // With notify false the rows already shown are kept, and the new tasks are added to them.
        if (notify)
            adapter.clearTasks();
        adapter.setTasksWithSelection(result1, notify);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void updateTasks(List<Task> tasks, boolean successful) {
        // With showEmptyHint cleared, the scroll listener does not load again until more than 15
        // rows lie below the first visible one.
        showEmptyHint = false;
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd, yyyy");
        titleView.setText(sdf.format(new Date(lastLoadTime)));
        populateTasks(tasks, successful);
    }

    @Override
    public void setEmptyView(TextView emptyView) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        String no_tasks_current = String.format(getString(R.string.exchange_task_empty_current),
                sdf.format(lastLoadTime));
        emptyView.setText(no_tasks_current);
        emptyView.setOnClickListener(new CurrentTasksFragment$3(this));
    }
}
