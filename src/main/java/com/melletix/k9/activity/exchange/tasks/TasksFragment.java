/*
 * Abstract fragment that lists an account's tasks, lets rows be selected by click or long click,
 * and runs a contextual action mode that marks or deletes the selected tasks. onCreate looks up
 * the account from the "account_uuid" argument. onCreateView finds the list, progress and empty
 * views. onActivityCreated builds the adapter, shows progress and starts loading through
 * initLoader and queryTasks with the stored selection fields. Subclasses do the loading and call
 * onLoadFinished, which picks the list, an empty hint or a filter hint. selectedCount is shared by
 * the click handlers, the selection helpers and the action mode callback, and decides whether the
 * action mode is started, retitled or finished.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.tasks.TasksAdapter;
import com.melletix.k9.mail.exchange.tasks.TasksLoaderAsyncTask;
import com.melletix.k9.mail.exchange.tasks.row.ExchangeTaskElement;
import com.melletix.k9.mail.exchange.tasks.row.ITaskListElement;
import com.melletix.k9.mail.exchange.tasks.row.TaskListElementType;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.Utils;

public abstract class TasksFragment extends SherlockFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ITaskAction
{
   protected ListView listView;
   protected ProgressBar progressBar;
   protected TextView emptyView;

   protected TasksLoaderAsyncTask loaderTask;
   protected TasksAdapter adapter;
   protected TextView titleView;

   protected Account account;
   protected TasksTabsFragment tabsFragment;

   public long lastRefreshTime;
   public long lastLoadTime;

   protected DisplayMetrics displayMetrics;
   /**
    * Non-null only while the contextual action mode is shown; onDestroyActionMode clears it, and
    * reloadIfIdle checks it to skip reloads during a selection.
    */
   ActionMode actionMode;
   /**
    * Count of selected task rows, kept in step by setSelected and setAllSelected;
    * refreshActionMode clamps it at zero and starts or ends the action mode from it.
    */
   int selectedCount;

   /**
    * Cleared by onLoadFinished; no other code here sets it.
    */
   public boolean needsReload = false;
   public boolean showEmptyHint = true;

   // query properties passed to queryTasks()
   protected String selection = null;
   protected String sortColumn = null;
   /**
    * Left null unless a subclass assigns it, so both queryTasks calls here pass no selection
    * arguments by default.
    */
   protected String[] selectionArgs = null;

   /**
    * Long-press handler for the action bar progress layout, which shows the network preferences
    * label as a toast placed at the pressed view; other ids do nothing, but the press is still
    * consumed because it returns true.
    */
   private View.OnLongClickListener actionBarLongClickListener = new View.OnLongClickListener()
      {
         @Override
         public boolean onLongClick(View v)
         {
            switch (v.getId())
            {
               case R.id.actionbar_pb_linear_layuot:

                  String text = getString(R.string.network_preferences);
                  Utils.showToastAdjusted(getActivity(), v, text, Toast.LENGTH_SHORT);

                  break;
            }
            return true;
         }
      };

   /*
    * (non-Javadoc)
    * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
    */
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
   {
      // attachToRoot is false because the fragment manager adds the returned view to the container
      // itself.
      final View v = inflater.inflate(R.layout.main_pane_tasks, container, false);

      // save view references we need later
      listView = (ListView) v.findViewById(R.id.tasks_list_view);
      progressBar = (ProgressBar) v.findViewById(R.id.tasks_list_view_progress);
      emptyView = (TextView) v.findViewById(R.id.tasks_list_empty);

      // Called only after the three views are found, so subclass setup can use them.
      initViews();

      return v;
   }

   /**
    * Registers the click listeners and enables multiple choice on the list.
    *
    * @param savedInstanceState
    */
   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      listView.setOnItemClickListener(this);
      listView.setOnItemLongClickListener(this);
      // The adapter holds the selection state shown here, and this choice mode only changes how
      // ListView tracks checked rows.
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      super.onViewCreated(view, savedInstanceState);
   }

   /*
    * (non-Javadoc)
    * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // The instance and its fields (account, adapter, query fields) survive configuration
      // changes, so onCreate does not run again when the activity is recreated.
      setRetainInstance(true);

      final Bundle args = getArguments();

      // Needs arguments holding "account_uuid"; if getArguments returns null, this line throws a
      // NullPointerException.
      String accountUuid = (String) args.getSerializable("account_uuid");

      account = Preferences.getPreferences(getActivity()).getAccount(accountUuid);
   }

   /*
    * (non-Javadoc)
    * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
    */
   @Override
   public void onActivityCreated(Bundle savedState)
   {
      super.onActivityCreated(savedState);

      displayMetrics = new DisplayMetrics();
      // Fills displayMetrics for subclass use; it must run after the activity exists, which is why
      // it is done here and not in onCreate.
      getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

      // createAdapter must run before setupAdapter and before setAdapter, since both of those use
      // the adapter field.
      createAdapter();
      setupAdapter();

      listView.setAdapter(adapter);
      listView.setVisibility(View.VISIBLE);
      listView.setFastScrollEnabled(true);

      // Show progress until the tasks are loaded
      setLoading(true);

      // Start loading tasks
      initLoader();
      // The first load uses overwrite true, like every reload started from this class.
      queryTasks(selection, selectionArgs, true);
   }

   /**
    * Finished loading the tasks.
    */
   public void onLoadFinished()
   {
      // Subclasses call this when loading ends; applyFilter also calls it to refresh the empty
      // hint without querying again.
      needsReload = false;
      setLoading(false);
   }

   /**
    * Called from onDestroyActionMode after actionMode is cleared, so the reload deferred during a
    * selection runs as soon as the action mode closes.
    */
   public void reloadIfIdle()
   {
      // Don't reload if we are in a contextual action mode
      if (actionMode == null)
      {
         initLoader();
         queryTasks(selection, selectionArgs, true);
      }
   }

   /**
    * Show/hide progress view.
    *
    * @param loading
    */
   private void setLoading(boolean loading)
   {
      // true hides both the list and the empty view behind the progress bar; false lets
      // updateEmptyView decide what becomes visible.
      if (loading)
      {
         progressBar.setVisibility(View.VISIBLE);
         listView.setVisibility(View.GONE);
         emptyView.setVisibility(View.GONE);
      }
      else
      {
         progressBar.setVisibility(View.GONE);

         // update the empty view with the number of stored tasks
         try
         {
            // The empty hint is based on the number of stored tasks, not on adapter rows. If
            // storage is unavailable, the exception is printed and the adapter's task count is
            // used instead.
            updateEmptyView(TasksDbManager.getTaskCount(account.getLocalStore().getDatabase()));
         }
         catch (UnavailableStorageException e)
         {
            e.printStackTrace();
            updateEmptyView(adapter.getTaskCount());
         }

         // TODO: should not depend on the parent
         if (getActivity() instanceof MessageListActivity)
         {
            // Only a MessageListActivity host has its list refreshed; any other host gets nothing.
            final MessageListActivity main = (MessageListActivity) getActivity();
            main.refreshList();
         }
      }
   }

   /**
    * Chooses the visible view from the stored count. With 0 it shows a no-tasks hint that opens a
    * new task on tap. With 5 stored, no rows shown and a filter active, it shows a filter hint
    * that clears filters on tap. With 5 stored and no rows but no filter, the subclass fills the
    * empty view. Any other positive count shows the list, and a negative count changes nothing.
    */
   public void updateEmptyView(int listSize)
   {
      // hide list view and show hint message
      if (listSize == 0)
      {
         listView.setVisibility(View.GONE);
         emptyView.setVisibility(View.VISIBLE);
         emptyView.setText(R.string.exchange_task_empty_no_tasks);
         emptyView.setOnClickListener(new View.OnClickListener()
            {
               @Override
               public void onClick(View view)
               {
                  // tabsFragment must have been set through setTabsFragment before this hint is
                  // tapped, since it is used without a null check.
                  EditTaskActivity.startNewTask(tabsFragment, account.getUuid());
               }
            });
      }

      if (listSize > 0)
      {
         // hide list view and show hint message
         if (adapter.getCount() == 0 && adapter.getTaskCount() > 0 && adapter.isFiltering())
         {
            StringBuilder buff = new StringBuilder();
            // Flag index 0 goes with the hide-completed label and index 1 with the high-priority
            // label; each active flag adds one line starting with a dash.
            if (adapter.getFilterFlags()[0])
               buff.append("\n").append("- ").append(getString(R.string.exchange_task_filter_option_hide_completed).toLowerCase());
            if (adapter.getFilterFlags()[1])
               buff.append("\n").append("- ").append(getString(R.string.exchange_task_filter_option_show_high_priority).toLowerCase());

            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // The collected lines, or an empty string if neither flag is set, fill the placeholder
            // in the filtering hint.
            emptyView.setText(String.format(getString(R.string.exchange_task_empty_filtering), buff.toString()));
            emptyView.setOnClickListener(new View.OnClickListener()
               {
                  @Override
                  public void onClick(View view)
                  {
                     tabsFragment.clearFilters(false, false);
                  }
               });
         }
         else
         {
            if (adapter.getCount() == 0)
            {
               listView.setVisibility(View.GONE);
               emptyView.setVisibility(View.VISIBLE);
               // The text is left to the subclass; the no-tasks text set above is only used when
               // the stored count is 0.
               setEmptyView(emptyView);
            }
            else
            {
               listView.setVisibility(View.VISIBLE);
               emptyView.setVisibility(View.GONE);
            }
         }
      }
   }

   /* (non-Javadoc)
    * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent)
   {
      super.onActivityResult(requestCode, resultCode, intent);

      // Only request code 10001 with RESULT_OK refreshes through the tabs fragment; other results
      // and a missing tabs fragment are ignored.
      if (requestCode == 10001 && resultCode == Activity.RESULT_OK)
      {
         if (tabsFragment != null)
         {
            // do refresh action
            tabsFragment.refresh();
         }
      }
   }

   /*
    * (non-Javadoc)
    * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
    */
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      // Only exchange task rows react. While any row is selected, a click toggles selection;
      // otherwise it opens the task.
      final ITaskListElement element = adapter.getElement(position);

      if (element != null && element.getElementType() == TaskListElementType.SECURE_MAIL_EXCHANGE_TASK_ROW.ordinal())
      {
         ExchangeTaskElement taskElement = (ExchangeTaskElement) element;
         if (element != null)
         {
            if (selectedCount > 0)
            {
               // The new state comes from the adapter's selection map, not from the element, so
               // the two stay consistent.
               boolean newState = !adapter.isSelected(taskElement.getId());
               setSelected(Collections.singletonList(element), newState);
            }
            else
            {
               // item clicked -> open task
               taskElement.open(this, account.getUuid());
            }
         }
      }
   }

   /* (non-Javadoc)
    * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
    */
   @Override
   public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
   {
      // Always toggles the row's selection, so a long click on the first row starts the action
      // mode; returning true consumes the event.
      final ITaskListElement element = adapter.getElement(position);

      if (element != null && element.getElementType() == TaskListElementType.SECURE_MAIL_EXCHANGE_TASK_ROW.ordinal())
      {
         ExchangeTaskElement taskElement = (ExchangeTaskElement) element;
         boolean newState = !adapter.isSelected(taskElement.getId());
         setSelected(Collections.singletonList(element), newState);
      }

      return true;
   }

   /**
    * Recounts from zero over the rows the adapter now holds. With false the count ends at 0 and
    * the action mode is finished. With true, 3 task rows among 5 rows gives a count of 3.
    */
   final void setAllSelected(boolean isSelected)
   {
      selectedCount = 0;
      for (int i = 0; i < adapter.getCount(); i++)
      {
         final ITaskListElement element = adapter.getElement(i);
         if (element.getElementType() == TaskListElementType.SECURE_MAIL_EXCHANGE_TASK_ROW.ordinal())
         {
            final ExchangeTaskElement mailElement = (ExchangeTaskElement) element;
            mailElement.setSelected(isSelected);
            adapter.setSelected(mailElement.getId(), isSelected);
            selectedCount += isSelected ? 1 : 0;
         }
      }
      // Rows redraw with their new checked state before the action mode title is updated.
      adapter.notifyDataSetChanged();
      refreshActionMode();
   }

   /**
    * Changes only rows whose adapter state differs from newState, so an element that is already in
    * that state, or listed twice, does not skew selectedCount.
    */
   private void setSelected(List<ITaskListElement> elements, boolean newState)
   {
      for (ITaskListElement element : elements)
      {
         if (element.getElementType() == TaskListElementType.SECURE_MAIL_EXCHANGE_TASK_ROW.ordinal())
         {
            final ExchangeTaskElement mailElement = (ExchangeTaskElement) element;
            if (adapter.isSelected(mailElement.getId()) != newState)
            {
               mailElement.setSelected(newState);
               adapter.setSelected(mailElement.getId(), newState);
               selectedCount += newState ? 1 : -1;
            }
         }
      }
      adapter.notifyDataSetChanged();
      refreshActionMode();
   }

   /**
    * After this clamp, a count of 0 ends the action mode and any positive count starts or updates
    * it.
    */
   private void refreshActionMode()
   {
      // if 0 selected then finish action mode
      if (selectedCount < 0)
         selectedCount = 0;

      if (selectedCount == 0)
         finishActionMode();
      else
         startActionMode();
   }

   private void finishActionMode()
   {
      if (actionMode != null)
         actionMode.finish();
   }

   /**
    * The first selection creates the action mode; later ones invalidate it. The title uses the
    * plural resource, with the count both choosing the form and filling it.
    */
   private void startActionMode()
   {
      if (actionMode == null)
         actionMode = getSherlockActivity().startActionMode(new BatchOptionsActionModeCallback());
      else
         actionMode.invalidate();
      actionMode.setTitle(getResources().getQuantityString(R.plurals.exchange_tasks_selected_x_tasks, selectedCount, selectedCount));
   }

   /**
    * Returns selected task rows in adapter order, so selected tasks the adapter does not currently
    * hold are not included.
    */
   final List<ExchangeTaskElement> getCheckedTasks()
   {
      List<ExchangeTaskElement> checkedTasks = new ArrayList<ExchangeTaskElement>();
      for (int i = 0; i < adapter.getCount(); ++i)
      {
         final ITaskListElement element = adapter.getElement(i);
         if (element.getElementType() == TaskListElementType.SECURE_MAIL_EXCHANGE_TASK_ROW.ordinal())
         {
            final ExchangeTaskElement taskElement = (ExchangeTaskElement) element;
            if (adapter.isSelected(taskElement.getId()))
               checkedTasks.add(taskElement);
         }
      }
      return checkedTasks;
   }

   public abstract void initViews();

   public abstract void setEmptyView(TextView emptyView);

   /**
    * overwrite is passed through to the subclass; this class always passes true.
    */
   public abstract void queryTasks(String selection, String[] selectionArgs, boolean overwrite);

   public abstract void populateTasks(List<Task> taskList, boolean overwrite);

   public abstract void createAdapter();

   public abstract void updateTasks(List<Task> taskList, boolean overwrite);

   public abstract void setupAdapter();

   public abstract void initLoader();

   interface OnTasksListChangedListener
   {
   }

   class BatchOptionsActionModeCallback implements ActionMode.Callback
   {

      private Boolean cachedAllDone = null;
      private Boolean cachedAnyDone = null;
      private Boolean cachedAllSelected = null;
      private Boolean cachedAllMarked = null;

      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu)
      {
         // Supplies the batch mark and delete actions handled in onActionItemClicked.
         mode.getMenuInflater().inflate(R.menu.tasks_context_option, menu);
         return true;
      }

      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu)
      {
         // TODO: refresh menu items
         return true;
      }

      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item)
      {
         try
         {
            // Collected once before the switch, so both actions work on the selection as it was
            // when the item was tapped.
            List<ExchangeTaskElement> checkedTasks = getCheckedTasks();
            switch (item.getItemId())
            {
               case R.id.mark_tasks:
                  // If every checked task is marked, all are unmarked; otherwise all are marked.
                  // For example, 2 marked and 1 unmarked gives mark true. An empty list gives
                  // false, and the loop does nothing.
                  boolean mark = !allTasksComplete(checkedTasks);
                  for (ExchangeTaskElement task : checkedTasks)
                  {
                     try
                     {
                        // The element is updated first, then the account overload is called. A
                        // failure on one task is printed and shown, and the rest are still
                        // processed.
                        task.setMarked(mark);
                        task.setMarked(account, mark);
                     }
                     catch (UnavailableStorageException e)
                     {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                     }
                     catch (MessagingException e)
                     {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                     }
                  }
                  return true;

               case R.id.delete_tasks:
                  for (ExchangeTaskElement task : checkedTasks)
                  {
                     // One decrement per deleted task, never below zero. Deleting the whole
                     // selection brings the count to 0, so the finally block ends the action mode.
                     if (selectedCount > 0)
                        selectedCount--;

                     try
                     {
                        // A failed delete is only printed; the count was already lowered and the
                        // refresh still runs.
                        task.delete(getActivity(), account);
                     }
                     catch (MessagingException e)
                     {
                        e.printStackTrace();
                     }
                  }
                  // trigger task list refresh
                  tabsFragment.refresh();
                  return true;
            }
         }
         finally
         {
            // Runs on every path, including unknown items and exceptions from the actions, so the
            // action mode always matches selectedCount.
            refreshActionMode();
         }
         // Item ids other than the two actions are reported as not handled.
         return false;
      }

      /**
       * Returns true for an empty list, since no task is found unmarked.
       */
      private boolean allTasksComplete(List<ExchangeTaskElement> checkedTasks)
      {
         for (ExchangeTaskElement task : checkedTasks)
         {
            if (!task.isMarked())
            {
               return false;
            }
         }
         return true;
      }

      @Override
      public void onDestroyActionMode(ActionMode mode)
      {
         // Cleared first so reloadIfIdle can reload, and so the finishActionMode reached through
         // setAllSelected finds no action mode to finish again.
         actionMode = null;
         setAllSelected(false);
         reloadIfIdle();
      }
   }

   /**
    * Needed before the empty-hint taps and the delete action, which use tabsFragment without a
    * null check.
    */
   public void setTabsFragment(TasksTabsFragment tasksTabsFragment)
   {
      this.tabsFragment = tasksTabsFragment;
   }

   /* (non-Javadoc)
    * @see android.support.v4.app.Fragment#onDestroyView()
    */
   @Override
   public void onDestroyView()
   {
      // Ends any open action mode before the list view is torn down; the callback then clears the
      // selection.
      finishActionMode();
      super.onDestroyView();
   }

   /**
    * Public counterpart of finishActionMode; onDestroyActionMode does the cleanup.
    */
   public void dismissActionMode()
   {
      if (actionMode != null)
         actionMode.finish();
   }

   /**
    * Changes only the adapter filter flags, then reuses onLoadFinished to rebuild the empty or
    * filter hint from the stored count without a new query.
    */
   public void applyFilter(boolean hideCompleted, boolean showHighImportance)
   {
      adapter.setFilters(hideCompleted, showHighImportance);
      onLoadFinished();
   }
}
