/*
 * Builds the task details tab: a multi-choice of all categories with the task's own ones
 * preselected, and a multi-line description. The form is built once and reused on later calls.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.widget.ScrollView;

import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.activity.exchange.form.IMultichoiceable;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Category;

import java.util.ArrayList;
import java.util.HashSet;

import pl.meldetro.securemail.R;

public class EditTaskDetailsFragment extends EditTaskFragment {

    @Override
    protected void populateForm(ScrollView layout) {
        if (form == null) {
            FormBuilder formBuilder = new FormBuilder();

            ArrayList<IMultichoiceable> categoriesAll = new ArrayList<IMultichoiceable>();

            try {
                // load all categories
                database.execute(true, new EditTaskDetailsFragment$1(this, categoriesAll));

                // hashSet holds indexes into categoriesAll, not category ids. For example, a task
                // category with id 7 found at index 2 adds 2.
                HashSet<Integer> hashSet = new HashSet<Integer>();
                int cntr = 0;
                int localFolders = categoriesAll.size();

                // A task category that is missing from the full list is not preselected.
                for (Category category : task.getTaskCategories()) {
                    for (cntr = 0; cntr < localFolders; cntr++) {
                        if (categoriesAll.get(cntr).getId() == category.getId()) {
                            hashSet.add(cntr);
                            break;
                        }

                    }
                }

                // field ids: 8 for the categories, 6 for the description
                form = formBuilder
                        .addMultichoice(8, R.string.exchange_task_details_tab_categories, "",
                                categoriesAll, hashSet)
                        .addMultiline(6, R.string.exchange_task_details_tab_description,
                                task.getBody() != null ? task.getBody() : "")
                        .buildTaskForm(task);
            } catch (UnavailableStorageException e) {
                // If the categories cannot be loaded, form stays null so the next call tries
                // again, and showForm is still called.
                e.printStackTrace();
            }
        }
        showForm(layout);
    }
}
