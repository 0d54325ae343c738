/*
 * Turns grouped task rows into one flat list for a ListView. groupedElements holds sections in
 * display order, and positions run through the first group, then the second, and so on. Subclasses
 * build those groups in setTasks and applyFilteredTasks from the stored tasks, applying the
 * hide-completed and hide-low-importance flags. The adapter also keeps the set of selected task
 * ids for the rows.
 */
package com.melletix.k9.mail.exchange.tasks;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.melletix.k9.Account;
import com.melletix.k9.activity.exchange.tasks.TasksFragment;
import com.melletix.k9.mail.exchange.tasks.row.ITaskListElement;
import com.melletix.k9.mail.exchange.tasks.row.TaskListElementType;
import com.melletix.k9.mail.store.exchange.data.Task;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class TasksAdapter extends ArrayAdapter {
    public List<List<ITaskListElement>> groupedElements;

    protected TasksFragment fragment;
    protected List<Task> tasks = new LinkedList<Task>();
    protected List<Task> filteredTasks = new LinkedList<Task>();
    protected List<Long> selectedIds = new LinkedList<Long>();

    protected Activity activity;
    protected int listType;
    protected Account account;

    protected boolean hideCompleted;
    protected boolean hideLowImportance;

    /**
     * The resource argument is stored as listType instead of passed on, and the superclass gets -1
     * because each element builds its own row view.
     */
    public TasksAdapter(Activity activity, int resource, Account account, TasksFragment fragment) {
        super(activity, -1);
        this.activity = activity;
        this.account = account;
        this.listType = resource;
        groupedElements = new ArrayList<>();
        this.fragment = fragment;
    }

    public int getTaskCount() {
        return tasks.size();
    }

    public abstract void setTasks(List<Task> tasks);

    public abstract void setTasksWithSelection(List<Task> tasks, boolean recalculateSelectedDates);

    protected abstract void applyFilteredTasks(List<Task> tasks, boolean recalculateSelectedDates);

    public void clearTasks() {
        if (tasks == null) {
            tasks = new LinkedList<Task>();
        }
        tasks.clear();
    }

    /**
     * Walks the groups, subtracting each group's size until the position falls inside one.
     * Example: sizes 3 and 2 with position 4 give 4-3=1, the second item of the second group. A
     * position at or past getCount() returns null.
     */
    public ITaskListElement getElement(int position) {
        for (List<ITaskListElement> list : groupedElements) {
            if (position < list.size()) {
                return list.get(position);
            }
            position -= list.size();
        }

        return null;
    }

    /**
     * One view type per TaskListElementType constant, so getElementType must return values from 0
     * to that count minus 1 for view recycling to work.
     */
    @Override
    public int getViewTypeCount() {
        return TaskListElementType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getElement(position).getElementType();
    }

    @Override
    public int getCount() {
        int count = 0;

        for (List<ITaskListElement> list : groupedElements) {
            count += list.size();
        }
        return count;
    }

    @Override
    public Object getItem(int i) {
        return getElement(i);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        return getElement(position).getView(view);
    }

    /**
     * setTasks gets the full stored list, not a filtered one, so the subclass applies the new
     * flags when it rebuilds the groups.
     */
    public void setFilters(boolean hideCompleted, boolean hideLowImportance) {
        this.hideCompleted = hideCompleted;
        this.hideLowImportance = hideLowImportance;
        setTasks(tasks);
        notifyDataSetChanged();
    }

    public boolean isFiltering() {
        return this.hideCompleted || this.hideLowImportance;
    }

    /**
     * Returns a new list and leaves the input unchanged. With hideLowImportance on, only tasks of
     * importance 2 remain, so a task of importance 1 is dropped.
     */
    protected static List<Task> filterTasks(List<Task> tasks, boolean hideCompleted, boolean hideLowImportance) {
        List<Task> filteredTasks = new ArrayList<>();
        for (Task task : tasks) {
            if (hideCompleted && task.getComplete()) {
                continue;
            } else if (hideLowImportance && task.getImportance() != 2) {
                continue;
            }
            filteredTasks.add(task);
        }
        return filteredTasks;
    }

    /**
     * Order is hide-completed first, then hide-low-importance.
     */
    public boolean[] getFilterFlags() {
        return new boolean[] { this.hideCompleted, this.hideLowImportance };
    }

    public boolean isSelected(long taskId) {
        return selectedIds.contains(taskId);
    }

    /**
     * taskId is a long, so it boxes to Long and calls remove(Object), which removes by value
     * rather than by index.
     */
    public void setSelected(long taskId, boolean selected) {
        if(selected) {
            selectedIds.add(taskId);
        } else {
            selectedIds.remove(taskId);
        }
    }
}
