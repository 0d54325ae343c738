/*
 * Holds one tab's title resource, its fragment class, and the fragment the owning pager adapter
 * created or got back for it.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.support.v4.app.Fragment;

class EditTaskActivity$TabsAdapter$TabInfo {
    // id from R.string
    int titleResId;
    Fragment fragment;
    Class<? extends Fragment> fragmentClass;

    final EditTaskActivity$TabsAdapter owner;

    EditTaskActivity$TabsAdapter$TabInfo(EditTaskActivity$TabsAdapter adapter) {
        this.owner = adapter;
    }
}
