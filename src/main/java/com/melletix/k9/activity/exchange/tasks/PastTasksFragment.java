/*
 * Shows completed tasks whose due date lies in the past, loading them backward in 28-day windows.
 * setupAdapter ends the first window at 23:59:59 on the previous day, and initLoader turns that
 * window into the first query's arguments. Scrolling to the top, or tapping the header or the
 * empty view, moves the window back by 28 days and queries it. Because the list stacks from the
 * bottom, older tasks appear above newer ones.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.content.Context;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melletix.k9.mail.exchange.tasks.PastTasksAdapter;
import com.melletix.k9.mail.exchange.tasks.TasksLoaderAsyncTask;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pl.meldetro.securemail.R;

public class PastTasksFragment extends TasksFragment {

	@Override
	public void initViews() {
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (PastTasksFragment.this.adapter != null) {
					// A load starts only at the top or on an empty list, and only when no reload
					// is flagged and showEmptyHint is set; scrolling past item 15 sets that flag
					// again.
					if (((firstVisibleItem <= 0 || visibleItemCount == 0) && !PastTasksFragment.this.needsReload)
							&& PastTasksFragment.this.showEmptyHint) {
						PastTasksFragment.this.titleView.setText("Loading...");
						PastTasksFragment.this.needsReload = true;
						String[] selectTimeArgs = refreshActionMode();
						// The sort column is passed as the selection; both hold the same query
						// text.
						queryTasks(PastTasksFragment.this.sortColumn, selectTimeArgs, false);
					}
					else if (firstVisibleItem > 15) {
						PastTasksFragment.this.showEmptyHint = true;
					}
				}
			}
		});
	}

	@Override
	public void createAdapter() {
		// Stacking from the bottom with transcript mode keeps the newest tasks at the bottom while
		// older windows are added above.
		this.listView.setStackFromBottom(true);
		this.listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.titleView = (TextView) inflater.inflate(R.layout.exchange_calendar_agenda_header_footer, null);
		// The header takes list position 0, so item clicks below shift positions down by one.
		this.listView.addHeaderView(this.titleView);
		this.titleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PastTasksFragment.this.titleView.setText("Loading...");
				PastTasksFragment.this.needsReload = true;
				String[] selectTimeArgs = refreshActionMode();
				queryTasks(PastTasksFragment.this.sortColumn, selectTimeArgs, false);
				showEmptyHint = true;
			}
		});
	}

	final String[] refreshActionMode() {
		// 2419200000 ms is 28 days. Each call moves the start back 28 days and returns a 28-day
		// range from that start, with "1" for Complete.
		this.lastRefreshTime -= 2419200000L;
		return new String[] { Long.toString(this.lastRefreshTime),
				Long.toString(this.lastRefreshTime + 2419200000L), "1" };
	}

	@Override
	public void setupAdapter() {
		if (this.adapter == null) {
			int widthMonth = this.displayMetrics.widthPixels;
			this.adapter = new PastTasksAdapter(this.getActivity(), widthMonth, this.account, this);
		}
		Time time = new Time();
		time.set(System.currentTimeMillis());
		time.hour = 23;
		time.minute = 59;
		time.second = 59;

		// For example, at 10:00 on a given day, 23:59:59 that day minus 86400000 ms gives 23:59:59
		// the day before.
		this.lastLoadTime = (time.toMillis(true) - 86400000L);
		// The first window covers the 28 days that end at lastLoadTime.
		this.lastRefreshTime = (this.lastLoadTime - 2419200000L);
		this.sortColumn = "(Task.DueDate BETWEEN ? AND ?) AND Task.Complete=?";
		this.selection = "(Task.DueDate BETWEEN ? AND ?) AND Task.Complete=?";
	}

	@Override
	public void initLoader() {
		// The arguments follow the selection's placeholders: start, end, and "1" for Complete.
		this.selectionArgs = new String[] { Long.toString(this.lastRefreshTime), Long.toString(this.lastLoadTime), "1" };
	}

	@Override
	public void queryTasks(String selection, String[] selectionArgs, boolean onNewQuery) {
		this.loaderTask = new TasksLoaderAsyncTask(this.account, this.adapter, selection, selectionArgs, onNewQuery);
		this.loaderTask.execute();
	}

	@Override
	public void populateTasks(List<Task> tasks, boolean forceLoad) {
		// Without forceLoad the current tasks are not cleared before the new batch is passed in.
		if (forceLoad) {
			this.adapter.clearTasks();
		}
		this.adapter.setTasksWithSelection(tasks, forceLoad);
		this.adapter.notifyDataSetChanged();
	}

	@Override
	public void updateTasks(List<Task> tasks, boolean forceLoad) {
		// Clearing the flag stops the top-of-list scroll from loading again until the user scrolls
		// past item 15 or taps the header.
		this.showEmptyHint = false;
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd, yyyy");
		// The header shows the start date of the window that was just loaded.
		this.titleView.setText(format.format(new Date(this.lastRefreshTime)));
		populateTasks(tasks, forceLoad);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Subtracting one removes the header's slot, so the base class gets the adapter index.
		super.onItemClick(parent, v, position - 1, id);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		return super.onItemLongClick(parent, v, position - 1, id);
	}

	@Override
	public void setEmptyView(TextView emptyView) {
		// The empty text names the start date of the current window, and a tap loads the next
		// older window.
		SimpleDateFormat simpleformat = new SimpleDateFormat("dd-MM-yyyy");
		emptyView.setText(String.format(
				getString(R.string.exchange_task_empty_past), simpleformat.format(this.lastRefreshTime)));

		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String[] selectTimeArgs = refreshActionMode();
				queryTasks(PastTasksFragment.this.sortColumn, selectTimeArgs, false);
			}
		});
	}

}
