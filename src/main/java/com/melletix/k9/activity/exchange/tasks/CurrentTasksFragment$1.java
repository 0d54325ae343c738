/*
 * Scroll listener that loads the next four-week range of tasks once the list is scrolled past the
 * adapter's rows, using flags shared with the owning fragment.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.widget.AbsListView;

class CurrentTasksFragment$1 implements AbsListView.OnScrollListener {
    final CurrentTasksFragment owner;

    CurrentTasksFragment$1(CurrentTasksFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (owner.adapter != null) {
            // send a new query to the adapter
            if (visibleItemCount + firstVisibleItem > owner.adapter.getCount() && !owner.needsReload
                    && owner.showEmptyHint) {
                owner.titleView.setText("Loading...");
                owner.needsReload = true;
                String[] args = owner.refreshActionMode();
                owner.queryTasks(owner.sortColumn, args, false);
            } else if (totalItemCount - firstVisibleItem > 15) {
                // allow loading more once enough items are below the first visible one
                owner.showEmptyHint = true;
            }
        }
    }
}
