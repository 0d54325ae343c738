/*
 * Footer click handler that loads the next four-week range at once, without the scroll checks, and
 * re-arms showEmptyHint.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.view.View;

class CurrentTasksFragment$2 implements View.OnClickListener {
    final CurrentTasksFragment owner;

    CurrentTasksFragment$2(CurrentTasksFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onClick(View v) {
        owner.titleView.setText("Loading...");
        owner.needsReload = true;
        String[] args = owner.refreshActionMode();
        owner.queryTasks(owner.sortColumn, args, false);
        owner.showEmptyHint = true;
    }

}
