/*
 * Groups tasks under a date header for each calendar day, with no overdue section.
 * setTasksWithSelection merges incoming tasks into the stored list and then rebuilds every group
 * from it. Unlike the other adapters, the merge can place new tasks either before or after the
 * stored ones. Grouping compares each dated task only with the previous dated task, so the order
 * of the list decides where headers appear.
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
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter: builds list elements from tasks. Elements are grouped by date (tasks with due dates)
 */
public class PastTasksAdapter extends TasksAdapter {
    private Account account4;
    private TasksFragment fragment4;

    @Override
    public void setTasksWithSelection(List<Task> tasks, boolean filter) {
        // The merge order depends on filter, and then all stored tasks are regrouped.
        applyFilteredTasks(tasks, filter);
        setTasks(this.tasks);

    }

    public PastTasksAdapter(Activity activity, int stackIndex, Account backAccount, TasksFragment fragment) {
        super(activity, stackIndex, backAccount, fragment);
        this.account4 = backAccount;
        this.fragment4 = fragment;
    }

    @Override
    protected void applyFilteredTasks(List<Task> tasks, boolean filter) {
        // With filter true, new tasks go at the end; otherwise they go first. Example: stored [C,
        // D] and incoming [A, B] give [C, D, A, B] when true and [A, B, C, D] when false.
        if (filter)
            this.tasks.addAll(tasks);
        else {
            // Builds a fresh list from the incoming tasks and then appends the stored ones, so
            // this.tasks is replaced rather than changed in place.
            List<Task> list = new LinkedList<>(tasks);
            list.addAll(this.tasks);
            this.tasks = list;
        }

    }

    @Override
    public void setTasks(List<Task> tasks) {
        // Filtering changes only the local list; this.tasks stays unfiltered.
        if (isFiltering()) {
            filteredTasks = filterTasks(tasks, hideCompleted, hideLowImportance);
            tasks = filteredTasks;
        }

        // Tracks the last dated task only, because tasks without a due date are skipped.
        Task previousTask = null;
        List<List<ITaskListElement>> newList = new ArrayList<>();
        List<ITaskListElement> currentList = null;
        for (Task task : tasks) {
            boolean checked = selectedIds.contains(task.getTaskId());
            ExchangeTaskElement taskElement = new ExchangeTaskElement(LayoutInflater.from(activity), task, listType, fragment, account, checked);
            // Tasks without a due date get no row in this adapter.
            if (task.getDueDate() != null) {
                // Days are compared after truncation, so tasks due at different times on one day
                // share a single date header when they are adjacent in the list.
                if (previousTask == null || !EasUtils.startOfDay(task.getDueDate()).equals(EasUtils.startOfDay(previousTask.getDueDate()))) {
                    currentList = new ArrayList<>();
                    currentList.add(new SeparatorDateElement(LayoutInflater.from(activity), task.getDueDate()));
                    newList.add(currentList);
                }
                // currentList was set by this or an earlier dated task, since the first dated task
                // always opens a group.
                currentList.add(taskElement);
                previousTask = task;
            }
        }
        // The whole grouping is replaced on every call.
        groupedElements = newList;
    }
}
