/*
 * Hosts a three-tab pager for creating or editing one task of an account, then saves or deletes
 * that task locally and passes the change to the account's tasks controller. The account and task
 * id come from the launching intent, with saved state as a fallback. The task is then read from
 * the local database, or a new one is made. Every tab works on the shared task field, and
 * refreshFragments calls save on each created tab fragment before saving, deleting or comparing.
 * Pressing back with unsaved changes, found by comparing WBXML serializations, asks before
 * discarding them.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.tasks.RecurrenceTaskManager;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.util.Arrays;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

public class EditTaskActivity extends MESherlockFragmentActivity {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * current account id.
     */
    static final String SAVED_ACCOUNT = "mAccount";
    /**
     * Key for the task id in the intent and in saved state. getItem also uses this key to pass the
     * Task object itself to the tab fragments.
     */
    static final String SAVED_TASK = "mTask";

    ActionBar actionBar;

    /**
     * The current account
     */
    Account account;

    /**
     * The task being edited.
     */
    Task task;

    /**
     * The ViewPager/TabsAdapter to hold tab pages
     */
    ViewPager viewPager;
    /**
     * Serves as both pager adapter and tab listener, and keeps the tab fragments that
     * refreshFragments reaches.
     */
    private EditTaskActivity$TabsAdapter tabsAdapter;

    public static void startEditTask(Fragment orig, String accountUuid, Task task) {
        launchEditor(orig, accountUuid, task);
    }

    public static void startNewTask(Fragment orig, String accountUuid) {
        launchEditor(orig, accountUuid, null);
    }

    /**
     * Only the task id is passed, so the editor reloads the task from the database, and a missing
     * id means a new task. The result comes back to the launching fragment with request code
     * 10001.
     */
    private static void launchEditor(Fragment orig, String accountUuid, Task task) {
        Context context = orig.getActivity();
        Intent i = new Intent(context, EditTaskActivity.class);

        i.putExtra(SAVED_ACCOUNT, accountUuid);
        if (task != null) {
            i.putExtra(SAVED_TASK, task.getTaskId());
        }

        orig.startActivityForResult(i, 10001);
    }

    public EditTaskActivity() throws UnavailableStorageException, MessagingException {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String account = null;
        long taskId = -1;

        // get passed variables
        Intent intent = getIntent();
        account = intent.getStringExtra(SAVED_ACCOUNT);
        // The intent value takes priority. Saved state is read only when the intent carried no
        // account.
        if (savedInstanceState != null && account == null) {
            account = savedInstanceState.getString(SAVED_ACCOUNT);
        }
        this.account = Preferences.getPreferences(this).getAccount(account);

        // An unknown or missing uuid falls back to the default account.
        if (this.account == null) {
            this.account = Preferences.getPreferences(this).getDefaultAccount();
        }

        taskId = intent.getLongExtra(SAVED_TASK, -1);
        // -1 means no task id, whether it is absent from the intent or from saved state.
        if (savedInstanceState != null && taskId == -1) {
            taskId = savedInstanceState.getLong(SAVED_TASK, -1);
        }

        if (taskId != -1) {
            try {
                task = TasksDbManager.getTaskById(this.account.getLocalStore().getDatabase(), taskId);
            } catch (UnavailableStorageException e) {
                // A storage failure is only printed. The task then stays null and the activity
                // finishes below.
                e.printStackTrace();
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        } else {
            task = new Task(); // new task
        }

        if (task == null) {
            // super.onCreate is still required before finishing, and the caller receives
            // RESULT_CANCELED.
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_contact_edit_activity);

        actionBar = getSupportActionBar();

        viewPager = (ViewPager) findViewById(R.id.exchange_contact_edit_view_pager);
        // When swiping between pages we keep 3 neighbor pages in memory
        viewPager.setOffscreenPageLimit(3);
        tabsAdapter = new EditTaskActivity$TabsAdapter(this, getSupportFragmentManager(), this);
        // addTabs needs actionBar and tabsAdapter to already exist, because addTab adds each tab
        // to the action bar through this activity.
        addTabs();

        // Set the tabs for the user to navigate.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Add the pages adapter
        viewPager.setAdapter(tabsAdapter);
        // Set page change listener
        viewPager.setOnPageChangeListener(tabsAdapter);
    }

    /**
     * Saves the task and notifies the sync service.
     * 
     * @throws UnavailableStorageException
     * @throws MessagingException
     */
    protected void saveTask() throws UnavailableStorageException, MessagingException {
        // Each created tab fragment's save runs before the task is read below.
        tabsAdapter.refreshFragments();
        
        // A task id of -1 is treated as a new task that is not yet stored.
        boolean isNew = task.getTaskId() == -1;
        
        // a new task goes to the tasks folder
        if (isNew) {
            // New tasks are put in the remote folder named by the account's tasks folder setting.
            task.setFolderId(account.getExchangeStore().getFolder(account.getTasksFolderName()).getRemoteName());
        }

        // store task
        if (task.getRecurrence() != null && task.getComplete()) {
            
            // recurrence task completed
            RecurrenceTaskManager.rescheduleRecurringTask(task, account);
            
        } else {
            
            // all other changes
            TasksDbManager.saveTask(account.getLocalStore().getDatabase(), account, task, true);

            // notify sync service
            if (isNew) {
                // The controller gets addTask or editTask depending on whether the id was -1
                // before the save.
                K9.app.getTasksController(account).addTask(task);
            } else {
                K9.app.getTasksController(account).editTask(task);
            }
        }
    }

    /**
     * Actually deletes the {@link Task}.
     * 
     * @throws UnavailableStorageException
     * @throws MessagingException
     */
    protected void deleteTask() throws UnavailableStorageException, MessagingException {
        // The local delete runs first. If it throws, deleteTask is not sent.
        tabsAdapter.refreshFragments();
        TasksDbManager.deleteTask(account.getLocalStore().getDatabase(), account, task, true);
        K9.app.getTasksController(account).deleteTask(task);
    }

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
        MenuItem item;

        // add delete button if the task already exists
        if (task.getTaskId() > 0) {
            item = menu.add(0, 1002, 0, R.string.exchange_task_delete);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            TypedValue typedValue = new TypedValue();
            // The delete icon is resolved from a theme attribute, so it follows the current theme.
            getTheme().resolveAttribute(R.attr.msm_ab_ic_delete, typedValue, true);
            item.setIcon(typedValue.resourceId);
        }

        // add save button
        item = menu.add(0, 1001, 0, R.string.exchange_task_edit_save);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        item.setIcon(R.drawable.ic_menu_save);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

        switch (item.getItemId()) {
            // Save a task clicked from action bar
            case 1001:
                // finish runs only after a successful save. On failure the exception is printed
                // and the editor stays open with the edits.
                try {
                    saveTask();
                    setResult(RESULT_OK);
                    finish();
                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                break;
            // Delete a task clicked from action bar
            case 1002:
                // As with saving, the editor closes only when the delete succeeds.
                try {
                    deleteTask();
                    setResult(RESULT_OK);
                    finish();
                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true for both handled items keeps the base class from handling them again.
        return true;
    }

    @Override
    public void onBackPressed() {
        try {

            // If hasUnsavedChanges throws, the catch below leaves without asking.
            if (hasUnsavedChanges()) {
                // show dialog if there are unsaved changes
                DialogBuilder
                        .newBuilder(this)
                        .setTitleTextResource(R.string.exchange_edit_discard_changes_title)
                        .setMessageTextResource(R.string.exchange_edit_discard_changes)
                        .setPositiveButton(R.string.exchange_edit_discard_changes_yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        setResult(RESULT_CANCELED);
                                        // EditTaskActivity.super reaches the inherited back
                                        // handling from inside the anonymous listener, so the
                                        // unsaved-changes check is not run again.
                                        EditTaskActivity.super.onBackPressed();
                                    }
                                }).setNegativeButton(R.string.exchange_edit_discard_changes_no, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                            }).create().show();

            } else {
                // there are no changes to the task.
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            }
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    private boolean hasUnsavedChanges() throws Exception {
        // Fragment edits are pulled into task before the comparison.
        tabsAdapter.refreshFragments();
        Task origTask = null;
        origTask = TasksDbManager.getTaskById(account.getExchangeStore().getDatabase(), task.getTaskId());
                

        // When no stored copy exists, as for a new task, a fresh Task is used, so an untouched new
        // task counts as unchanged.
        if (origTask == null) {
            //compare with new Task object
            origTask = new Task();
        }
        // Both tasks are serialized with the same arguments and compared byte by byte. Any
        // difference that appears in the WBXML output counts as a change.
        Serializer s = new Serializer();
        origTask.serializeToWBXML(s, 0, true);
        s.done();
        byte[] origData = s.toByteArray();
        s = new Serializer();
        task.serializeToWBXML(s, 0, true);
        s.done();
        return !Arrays.equals(origData, s.toByteArray());
    }

    /**
     * Adds text tabs to the action bar, and pages to the ViewPagerActivity
     */
    private void addTabs() {
        // add each tab to the tabsAdapter to be displayed
        tabsAdapter.addTab(R.string.exchange_task_task_tab_title, EditTaskTaskFragment.class);
        // The order of these calls sets both the pager positions, 0 to 2, and the action bar tab
        // positions.
        tabsAdapter.addTab(R.string.exchange_task_details_tab_title, EditTaskDetailsFragment.class);
        tabsAdapter.addTab(R.string.exchange_task_recurrence_tab_title, EditTaskRecurrenceFragment.class);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only ids are stored here. onCreate reloads the task by id, or makes a new one when the
        // id is -1.
        outState.putString(SAVED_ACCOUNT, account.getUuid());
        if (task != null)
            outState.putLong(SAVED_TASK, task.getTaskId());

        super.onSaveInstanceState(outState);
    }

}
