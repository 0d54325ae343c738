/*
 * Turns a list of tasks into grouped display rows: overdue tasks sit under one text header, and
 * later tasks sit under a date header for each calendar day. setTasksWithSelection appends the
 * incoming tasks to the adapter's stored list and then rebuilds every group from that whole list.
 * setTasks may filter first, then walks the tasks in the order given and replaces groupedElements.
 * A new date group starts only when a task's day differs from the previous dated task's day, so
 * the input is expected to be ordered by due date.
 */
package com.melletix.k9.mail.exchange.tasks;

import android.app.Activity;
import android.view.LayoutInflater;

import com.melletix.k9.Account;
import com.melletix.k9.activity.exchange.tasks.TasksFragment;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.exchange.tasks.row.ExchangeTaskElement;
import com.melletix.k9.mail.exchange.tasks.row.ITaskListElement;
import com.melletix.k9.mail.exchange.tasks.row.SeparatorDateElement;
import com.melletix.k9.mail.exchange.tasks.row.SeparatorTextElement;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * Adapter: builds list elements from tasks. Elements are grouped by date (Overdue tasks and tasks with due dates)
 */
public class CurrentTasksAdapter extends TasksAdapter {
    private Account account2;
    private TasksFragment fragment2;

    /**
     * Appends rather than replaces, so repeated calls build on earlier tasks before the groups are
     * rebuilt.
     */
    @Override
    public void setTasksWithSelection(List<Task> tasks, boolean filter) {
        applyFilteredTasks(tasks, filter);
        setTasks(this.tasks);

    }

    public CurrentTasksAdapter(Activity activity, int stackIndex, Account backAccount, TasksFragment fragment) {
        super(activity, stackIndex, backAccount, fragment);
        this.account2 = backAccount;
        this.fragment2 = fragment;
    }

    /**
     * Filtering only changes the local list; this.tasks keeps every task, so a later call can
     * rebuild without the filter.
     */
    @Override
    public void setTasks(List<Task> tasks) {
        if (isFiltering()) {
            filteredTasks = filterTasks(tasks, hideCompleted, hideLowImportance);
            tasks = filteredTasks;
        }
        // Truncated to midnight, so a task due at 08:00 today has a start of day equal to today,
        // is not before it, and lands in a date group rather than overdue.
        Date today = EasUtils.startOfDay(new Date());
        Task previousTask = null;
        List<List<ITaskListElement>> newList = new ArrayList<>();
        List<ITaskListElement> currentList = null;
        for (Task task : tasks) {
            // Selection is looked up by task id, so checked rows stay checked after each rebuild.
            boolean checked = selectedIds.contains(task.getTaskId());
            ExchangeTaskElement taskElement = new ExchangeTaskElement(LayoutInflater.from(activity), task, listType, fragment2, account2, checked);
            // Tasks with no due date get no row in this adapter.
            if (task.getDueDate() != null) {
                Date date = EasUtils.startOfDay(task.getDueDate());

                if (date.before(today)) {
                    taskElement.markOverdue();
                    // The overdue header is created only for the first dated task; overdue tasks
                    // that come later join whichever group is current, so overdue tasks must come
                    // first.
                    if (previousTask == null) {
                        currentList = new ArrayList<>();
                        String text = fragment2.getResources().getString(R.string.exchange_task_overdue_label);
                        currentList.add(new SeparatorTextElement(LayoutInflater.from(activity), text));
                        newList.add(currentList);
                    }
                } else {
                    // Days are compared after truncation, so a task due at 10:00 following one due
                    // at 18:00 on the same day shares its header.
                    if (previousTask == null || !EasUtils.startOfDay(task.getDueDate()).equals((EasUtils.startOfDay(previousTask.getDueDate())))) {
                        currentList = new ArrayList<>();
                        currentList.add(new SeparatorDateElement(LayoutInflater.from(activity), task.getDueDate()));
                        newList.add(currentList);
                    }
                }
                currentList.add(taskElement);
                previousTask = task;
            }
        }

        groupedElements = newList;
    }

    /**
     * The filter flag is ignored here; tasks are always appended at the end.
     */
    @Override
    protected void applyFilteredTasks(List<Task> tasks, boolean filter) {
        this.tasks.addAll(tasks);

    }
}
