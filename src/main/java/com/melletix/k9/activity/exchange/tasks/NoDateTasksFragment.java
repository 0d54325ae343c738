/*
 * Lists tasks that have no due date. It uses the fixed filter "Task.DueDate IS NULL" with no
 * arguments. Every load replaces the adapter's whole list, and tapping the empty view runs the
 * query again.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.view.View;
import android.widget.TextView;

import com.melletix.k9.mail.exchange.tasks.NoDateTasksAdapter;
import com.melletix.k9.mail.exchange.tasks.TasksLoaderAsyncTask;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.List;

import pl.meldetro.securemail.R;

public class NoDateTasksFragment extends TasksFragment {

	@Override
	public void initViews() {
		// ignore
	}

	@Override
	public void createAdapter() {
		// ignore
	}

	@Override
	public void setupAdapter() {
		if (this.adapter == null) {
			int widthMonth = this.displayMetrics.widthPixels;
			this.adapter = new NoDateTasksAdapter(this.getActivity(), widthMonth, this.account, this);
		}
		// The sort column is set to the same text as the filter.
		this.sortColumn = "Task.DueDate IS NULL";
		this.selection = "Task.DueDate IS NULL";
		this.selectionArgs = null;
	}

	@Override
	public void initLoader() {
		// ignore
	}

	@Override
	public void queryTasks(String selection, String[] selectionArgs, boolean onNewQuery) {
		// The selectionArgs parameter is ignored and null is passed, because the filter has no
		// placeholders.
		this.loaderTask = new TasksLoaderAsyncTask(this.account, this.adapter, selection, null, onNewQuery);
		this.loaderTask.execute();
	}

	@Override
	public void populateTasks(List<Task> tasks, boolean forceLoad) {
		// Clearing first means the whole list is replaced whatever forceLoad is.
		this.adapter.clearTasks();
		this.adapter.setTasksWithSelection(tasks, forceLoad);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void updateTasks(List<Task> tasks, boolean forceLoad) {
		populateTasks(tasks, forceLoad);
	}

	@Override
	public void setEmptyView(TextView emptyView) {
		emptyView.setText(R.string.exchange_task_empty_no_date);

		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				queryTasks(selection, selectionArgs, true);
			}
		});
	}

}
