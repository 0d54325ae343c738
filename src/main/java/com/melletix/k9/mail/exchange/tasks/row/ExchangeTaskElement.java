/*
 * Shows one Exchange task as a list row and carries out the row's actions on it. getView binds the
 * subject, due date and categories, plus the selected and overdue looks that come from two flags
 * the list sets. The marking and delete methods change the task, store it in the account's local
 * database and pass the change to the account's tasks controller. A recurring task marked complete
 * goes to the recurrence manager instead.
 */
package com.melletix.k9.mail.exchange.tasks.row;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.activity.exchange.tasks.EditTaskActivity;
import com.melletix.k9.activity.exchange.tasks.TasksFragment;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.tasks.RecurrenceTaskManager;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.util.Date;

import pl.meldetro.securemail.R;

/**
 * A row for a single Task: its subject (struck through when complete), due date (red when
 * overdue) and categories. A selected row is highlighted.
 */
public class ExchangeTaskElement extends AbstractTaskListElement implements ITaskListElement {

	/**
	 * Starts from the constructor's checked value and changes only through setSelected.
	 */
	private boolean selected;
	/**
	 * Set only by markOverdue and never cleared for this element.
	 */
	private boolean overdue;

	public ExchangeTaskElement(LayoutInflater inflater, Task task, int stackIndex, TasksFragment fragment,
			Account account, boolean checked) {
		super(inflater, task);
		this.selected = checked;
	}

	@Override
	public View getView(View convertView) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.sp_list_row_task, null);
		}
		TextView subject = (TextView) convertView.findViewById(R.id.task_row_subject);
		TextView date = (TextView) convertView.findViewById(R.id.task_row_date);
		TextView categories = (TextView) convertView.findViewById(R.id.task_row_categories);
		subject.setText(getSubject());
		// The strike-through flag is cleared first because a recycled view may still carry it from
		// a completed task.
		int flags = subject.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;
		subject.setPaintFlags(task.getComplete() ? flags | Paint.STRIKE_THRU_TEXT_FLAG : flags);
		Date due = task.getDueDate();
		// A task with no due date shows an empty date; otherwise the date is formatted in the
		// device's date format.
		date.setText(due == null ? "" : DateFormat.getDateFormat(inflater.getContext()).format(due));
		date.setTextColor(overdue ? 0xFFD32F2F : 0xFF757575);
		categories.setText(getCategoriesText());
		// Selected rows get a translucent tint, and 0 is fully transparent, so a recycled row
		// loses an old tint.
		convertView.setBackgroundColor(selected ? 0x4033B5E5 : 0);
		return convertView;
	}

	@Override
	public int getElementType() {
		return TaskListElementType.SECURE_MAIL_EXCHANGE_TASK_ROW.ordinal();
	}

	public long getId() {
		return task.getTaskId();
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void markOverdue() {
		overdue = true;
	}

	public boolean isMarked() {
		return task.getComplete();
	}

	/** Marks the task complete (with today as the completion date) or not complete. */
	public void setMarked(boolean marked) {
		task.setComplete(marked);
		// Clearing the mark also clears the completion date.
		task.setDateCompleted(marked ? new Date() : null);
	}

	/**
	 * Stores the mark and sends it to the server: a completed recurring task is rescheduled
	 * instead.
	 */
	public void setMarked(Account account, boolean marked) throws UnavailableStorageException, MessagingException {
		setMarked(marked);
		// Only marking a recurring task complete leads to rescheduling; unmarking one is saved and
		// sent like any other task.
		if (task.getRecurrence() != null && marked) {
			RecurrenceTaskManager.rescheduleRecurringTask(task, account);
		} else {
			TasksDbManager.saveTask(account.getLocalStore().getDatabase(), account, task, true);
			K9.app.getTasksController(account).editTask(task);
		}
	}

	/** Deletes the local copy, then the server's. */
	public void delete(Context context, Account account) throws MessagingException {
		// If the local delete throws, the server delete is not requested.
		TasksDbManager.deleteTask(account.getLocalStore().getDatabase(), account, task, true);
		K9.app.getTasksController(account).deleteTask(task);
	}

	public void open(Fragment fragment, String accountUuid) {
		EditTaskActivity.startEditTask(fragment, accountUuid, task);
	}
}
