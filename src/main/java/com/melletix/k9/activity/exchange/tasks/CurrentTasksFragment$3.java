/*
 * Empty view click handler that moves the range forward and queries it, without changing the
 * footer text or the flags.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.view.View;

class CurrentTasksFragment$3 implements View.OnClickListener {
    final CurrentTasksFragment owner;

    CurrentTasksFragment$3(CurrentTasksFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onClick(View v) {
        String[] args = owner.refreshActionMode();
        owner.queryTasks(owner.sortColumn, args, false);
    }
}
