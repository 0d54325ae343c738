/*
 * Builds the task rows for a list with no date grouping: every task, dated or not, goes into a
 * single group with no header. setTasksWithSelection appends incoming tasks to the stored list and
 * rebuilds that group from the whole list, and setTasks may filter before building the rows.
 */
package com.melletix.k9.mail.exchange.tasks;

import android.app.Activity;
import android.view.LayoutInflater;

import com.melletix.k9.Account;
import com.melletix.k9.activity.exchange.tasks.TasksFragment;
import com.melletix.k9.mail.exchange.tasks.row.ExchangeTaskElement;
import com.melletix.k9.mail.exchange.tasks.row.ITaskListElement;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.List;

public class NoDateTasksAdapter extends TasksAdapter {
    private Account account3;
    private TasksFragment fragment3;

    @Override
    public void setTasksWithSelection(List<Task> tasks, boolean filter) {
        // Rows are rebuilt from every task stored so far, not just from the new ones.
        applyFilteredTasks(tasks, filter);
        setTasks(this.tasks);

    }

    public NoDateTasksAdapter(Activity activity, int stackIndex, Account backAccount, TasksFragment fragment) {
        super(activity, stackIndex, backAccount, fragment);
        this.account3 = backAccount;
        this.fragment3 = fragment;
    }

    /**
     * The filter flag is ignored; tasks are always appended.
     */
    @Override
    protected void applyFilteredTasks(List<Task> tasks, boolean filter) {
        this.tasks.addAll(tasks);
    }


    @Override
    public void setTasks(List<Task> tasks) {

        // Only the local list is filtered, so this.tasks keeps the full set.
        if (isFiltering()) {
            filteredTasks = filterTasks(tasks, hideCompleted, hideLowImportance);
            tasks = filteredTasks;
        }

        List<List<ITaskListElement>> newList = new ArrayList<>();
        // There is always exactly one group, even an empty one when there are no tasks.
        List<ITaskListElement> currentList = new ArrayList<>();

        for (Task task : tasks) {
            // The check state comes from selectedIds by task id, so it survives rebuilds.
            boolean checked = selectedIds.contains(task.getTaskId());
            currentList.add(new ExchangeTaskElement(LayoutInflater.from(activity), task, listType, fragment, account, checked));
        }
        newList.add(currentList);
        groupedElements = newList;
    }
}
