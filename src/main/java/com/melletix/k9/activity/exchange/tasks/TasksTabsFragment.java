/*
 * Hosts the task lists of one account as three swipeable tabs, keeping the action bar tabs and a
 * ViewPager in step through the nested TabsAdapter. The account is loaded in onCreate from the
 * "account_uuid" argument. onCreateView then builds the adapter, registers the tabs and opens on
 * the middle page. onActivityCreated attaches a listener to the account's task controller that
 * drives an action bar spinner and reloads every tab when a sync ends. Filter choices go through a
 * multichoice dialog and come back in onActivityResult, which pushes them to each tab fragment.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.activity.exchange.form.IMultichoiceable;
import com.melletix.k9.activity.exchange.form.MultichoiceDialogActivity;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.EasTasksController;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.lic.MSMLicenseManagementActivity;
import pl.meldetro.securephone.android.Utils;

/**
 * This fragment implements tasks tabs. To use tabs you should implement the {@link TasksFragment} class and
 * declare the tab in {@link #addTabs() } method.
 */
public class TasksTabsFragment extends SherlockFragment implements TasksFragment.OnTasksListChangedListener {
	
	/**
	 * Resolved in onCreate from the uuid argument. onResume checks it for null, while menu
	 * actions, onSaveInstanceState and the adapter's getItem read it directly.
	 */
	Account account;
	
	ViewPager viewPager;
	/**
	 * Holds the tab list that refreshAll, applyFilters and onDestroyView walk.
	 */
	protected TabsAdapter tabsAdapter;
	/**
	 * Must be set before addTabs runs, because TabsAdapter.addTab adds an action bar tab through
	 * this field.
	 */
	protected ActionBar actionBar;
	
	private EasTasksController tasksController;
	private ActionsListener actionsListener;
	
	private View trialBar;
	
	ImageView progressView;
	private LinearLayout actionBarProgressLayout;
	
	/**
	 * Set in onCreateOptionsMenu; its action view is replaced by the progress layout so the
	 * spinner can run in its place.
	 */
	MenuItem checkTasksItem;
	
	/**
	 * Lets setLoading skip view work until the menu views exist; the loading flag alone carries
	 * the state until then.
	 */
	private boolean menuCreated;
	
	// loading in progress ?
	boolean loading;

	// spinner for the "check tasks" action (actionmenu)
	private Animation spinnerAnimation;

	/**
	 * Stores the uuid under "account_uuid", the key onCreate reads back, and turns on the options
	 * menu so onCreateOptionsMenu is called.
	 */
	public static TasksTabsFragment newInstance(String accountUuid) {
        TasksTabsFragment tasksTabsFragment = new TasksTabsFragment();
        Bundle args = new Bundle();
        args.putSerializable("account_uuid", accountUuid);
        tasksTabsFragment.setArguments(args);
        tasksTabsFragment.setHasOptionsMenu(true);
        return tasksTabsFragment;
    }
	
    /**
     * One flag per filter option, in dialog order. onActivityResult replaces the whole array, and
     * applyFilters passes entries 0 and 1 to each tab.
     */
    private boolean[] filterSelections = new boolean[2];
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View tabsFragmentView = inflater.inflate(R.layout.main_pane_tasks_tabs, container, false);
		trialBar = tabsFragmentView.findViewById(R.id.exchange_trial_bar);
		actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		
		viewPager = (ViewPager) tabsFragmentView.findViewById(R.id.exchange_tasks_view_pager);
		tabsAdapter = new TabsAdapter(this, getActivity().getSupportFragmentManager(), getActivity());
		// Both actionBar and tabsAdapter are assigned above, so each addTab call can add its
		// action bar tab.
		addTabs();
		
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		viewPager.setAdapter(tabsAdapter);
		viewPager.setOnPageChangeListener(tabsAdapter);
		
		// Opens on index 1, the current-tasks tab in addTabs order, which matches the adapter's
		// initial selectedPosition of 1.
		viewPager.setCurrentItem( 1 );
		// With a limit of 2 from the middle page, all three tab fragments are created, so the
		// loops in refreshAll and applyFilters find a fragment in every TabInfo.
		viewPager.setOffscreenPageLimit( 2 );
		
		return tabsFragmentView;
	}

    @Override
    public void onDestroyView() {
        // Removes the tab fragments the adapter created so they do not stay attached after this
        // view is gone. Nothing is removed when the activity is finishing.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (!getActivity().isFinishing()) {
            for (TabsAdapter.TabInfo tabInfo : tabsAdapter.getTabs()) {
                transaction.remove(tabInfo.fragment);
            }
            transaction.commit();
        }
        // Clears the action bar tabs so the next onCreateView, whose addTabs adds them again, does
        // not show duplicates.
        actionBar.removeAllTabs();
        super.onDestroyView();
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fields such as account and filterSelections therefore survive a configuration change,
		// while onCreateView still builds a new adapter.
		this.setRetainInstance(true);
		String accountUuId = (String) getArguments().getSerializable("account_uuid");
		account = Preferences.getPreferences(getActivity()).getAccount(accountUuId);
	}
	
    @Override
    public void onResume() {
        super.onResume();
        ExchangeTrialHandler trialHandler = ExchangeTrialHandler.getInstance();
        // The unlock dialog appears only for EAS accounts that are neither unlocked nor in an
        // active trial; in every other case it is dismissed.
        if(account != null && account.supportsEas() && !trialHandler.isExchangeUnlocked() && !trialHandler.isTrialActive()) {
            trialHandler.showUnlockerDialog(getSherlockActivity(), account, true);
        } else {
            trialHandler.dismissUnlockerDialog(getSherlockActivity());
        }
        
        // show the trial bar while running on the trial
        if(account != null && !trialHandler.isExchangeUnlocked() && trialHandler.isTrialActive()) {
            trialBar.setVisibility(View.VISIBLE);
            
            trialBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MSMLicenseManagementActivity.start(getActivity());
                }
            });
            
            TextView trialCounterTextView = (TextView) trialBar.findViewById(R.id.trialCounterTv);
            // Puts the remaining trial day count into the trial_bar_text format string.
            trialCounterTextView.setText(String.format(getString(R.string.trial_bar_text), trialHandler.getRemainingTrialDays()));
        } else {
            trialBar.setVisibility(View.GONE);
        }
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		@SuppressWarnings({ "deprecation", "unused" })
		int width = dm.widthPixels;
		
		// Controller for this account, shared by the listener below and the check_tasks action.
		tasksController = K9.app.getTasksController(account);
		// Each callback touches views, so it posts its work through runOnUiThread.
		actionsListener = new ActionsListener() {

			// Shadows the fragment's own loading field. onFolderStatsUpdated reloads tabs only
			// while this flag is false: it is set true by onCancelled and false by onFinished.
			boolean loading = false;

			@Override
			public void onCancelled() {
				loading = true;
				getActivity().runOnUiThread(new Runnable() {
			        public void run() {
                        TasksTabsFragment.this.setLoading(true);
					}
				});
			};

			@Override
			public void onFinished() {
				loading = false;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
                        TasksTabsFragment.this.setLoading(false);
                        // Stops the spinner first, then calls reloadIfIdle on every tab.
                        TasksTabsFragment.this.refreshAll();
					}
				});
			};

			@Override
			public void onFolderSyncStarted(Account account, String folder) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						// The fragment may be detached by the time the runnable runs, so view work
						// happens only while it is still added.
						if( TasksTabsFragment.this.isAdded() ) {
							TasksTabsFragment.this.setLoading(true);
						}
					}
				});
			};

			@Override
			public void onFolderRenamed(Account account, String oldName, String newName) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if( TasksTabsFragment.this.isAdded() ) {
                            TasksTabsFragment.this.setLoading(false);
						}
					}
				});
			}

			@Override
			public void onFolderStatsUpdated(Account account, String folder, int unreadMessages, int flaggedMessages) {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if( TasksTabsFragment.this.isAdded() ) {
                            TasksTabsFragment.this.setLoading(false);
							if(!loading) {
                                TasksTabsFragment.this.refreshAll();
							}
						}
					}
				});
			}
			
		};
		// Paired with removeListener in onDetach so the controller stops calling into a detached
		// fragment.
		tasksController.addListener(actionsListener);
	}
	
	@Override
	public void onDetach() {
		tasksController.removeListener(actionsListener);
		// Returns the host action bar to standard navigation, undoing the tabs mode set in
		// onCreateView.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		super.onDetach();
	}
	
	final void refreshAll() {
		for (final TabsAdapter.TabInfo tabInfo : tabsAdapter.getTabs()) {
			// The cast requires every tab class added in addTabs to be a TasksFragment.
			TasksFragment tasksFragment = (TasksFragment)tabInfo.fragment;
            tasksFragment.reloadIfIdle();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.tasks_option, menu);

        checkTasksItem = menu.findItem(R.id.check_tasks);
        // The progress layout replaces the check_tasks item view. A tap on it runs the same action
        // as selecting the item, but only while no load is running.
        actionBarProgressLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pb_actionbar, null);
        if (actionBarProgressLayout != null) {
            actionBarProgressLayout.setOnLongClickListener(longClickListener);
            actionBarProgressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!loading)
                        onOptionsItemSelected(checkTasksItem);
                }
            });
            progressView = (ImageView) actionBarProgressLayout.findViewById(R.id.actionbar_pb);
            // If the menu is rebuilt during a load, the spinner restarts so it matches the current
            // loading flag.
            if (progressView != null) {
                if (loading) {
                    progressView.startAnimation(getSpinnerAnimation());
                } else {
                    progressView.clearAnimation();
                }
            }
            if (checkTasksItem != null)
                checkTasksItem.setActionView(actionBarProgressLayout);
        }
        menuCreated = true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        // The result of this call is discarded; res comes only from the switch below.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.add_task: {
                EditTaskActivity.startNewTask((TasksTabsFragment) this, account.getUuid());
                break;
            }
            case R.id.filter_tasks: {
                // Lists the two options in the order that filterSelections indexes them.
                ArrayList<IMultichoiceable> filterOptionsList = new ArrayList<IMultichoiceable>();
                filterOptionsList.add(new TasksFilterOption(0, 
                        getResources().getString(R.string.exchange_task_filter_option_hide_completed)));
                filterOptionsList.add(new TasksFilterOption(2, 
                        getResources().getString(R.string.exchange_task_filter_option_show_high_priority)));

                // Converts the flags into the index set the dialog pre-selects; for example,
                // [true,false] gives {0}.
                HashSet<Integer> selOptions = new HashSet<Integer>();
                for (int i = 0; i < 2; i++) {
                    if (filterSelections[i])
                        selOptions.add(i);
                }
                
                FormFieldMultichoice filterOptionsMultichoiceField =
                        new FormFieldMultichoice(R.string.exchange_tasks_section_today, filterOptionsList, selOptions);
                
                Intent intent = new Intent(getActivity(), MultichoiceDialogActivity.class);
                intent.putExtra("formfield", filterOptionsMultichoiceField);
                intent.putExtra("title", R.string.exchange_task_filter_options_dialog_title);
                // Request code 1001 is handled in onActivityResult, which reads the "formfield"
                // extra back.
                startActivityForResult(intent, 1001);
                break;
            }//END case R.id.filter_tasks:
            case R.id.check_tasks:
                Account acc = account;
                if (acc.isServiceUnavailable()) {
                    long lastSyncError = acc.getServiceUnavailableDelay();
                    // Remaining wait in ms is the delay minus the time elapsed since
                    // unavailability began. For example, a delay of 60000 with 15000 elapsed gives
                    // 45000 ms, shown as 45 seconds.
                    long delay = lastSyncError - (System.currentTimeMillis() - acc.getServiceUnavailableSince());
                    delay = delay / 1000;
                    Toast.makeText(K9.app, "Service unavailable. Try again later (in " + delay + " seconds)", Toast.LENGTH_LONG).show();
                } else {
                    // Requests a fresh folder list for the account, then asks the controller to
                    // synchronize all folders.
                    K9.app.getCommandManager(account.getUuid()).listFolders(account, true, null, tasksController);
                    tasksController.synchronizeAllFolders(new ActionsListener() {
                    });
                }
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }
    
    /**
     * Loaded once and reused by both onCreateOptionsMenu and setLoading.
     */
    public Animation getSpinnerAnimation() {
        if (spinnerAnimation == null) {
            spinnerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sb_spinner);
        }
        return spinnerAnimation;
    }
    
    /**
     * Always records the flag, so a menu created later starts the spinner from it.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        if (!menuCreated)
            return;
        if (loading) {
            progressView.startAnimation(getSpinnerAnimation());
        } else { // stop the spinner after a short delay
            // The animation stops 1000 ms after loading ends rather than at once.
            actionBarProgressLayout.postDelayed( new Runnable() {
                public void run() {
                    progressView.clearAnimation();
                }
            }, 1000 );
        }
        // Reattaches the progress layout as the action view of the check_tasks item.
        checkTasksItem.setActionView(actionBarProgressLayout);
    }
    
    /**
     * Consumes every long click. Only the progress layout's id shows a toast near the view with
     * the network preferences label.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        public boolean onLongClick(View v) {
            String title;
            switch( v.getId() ) {
            case R.id.actionbar_pb_linear_layuot:
                title = getString(R.string.network_preferences);
                Utils.showToastNearView( getActivity(), v, title, 0 );
                break;
            }
            return true;
        }
    };
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request code 10001, all tabs are reloaded, but only on RESULT_OK.
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK) {
                refreshAll();
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Bundle bundle = data.getExtras();
        
                    if(bundle != null) {
                        FormFieldMultichoice pass = (FormFieldMultichoice) bundle.getSerializable("formfield");
    
                        // Sized by the number of dialog answers and filled with false; each
                        // selected index is then set true. With two answers and {1} selected, this
                        // gives [false,true].
                        boolean[] selections = new boolean[pass.getAnswers().size()];
                        for (int i = 0; i < selections.length; i++)
                            selections[i] = false;
                        for (int i : pass.getSelectedAnswers())
                            selections[i] = true;

                        // applyFilters reads entries 0 and 1, so the dialog must return at least
                        // two answers.
                        filterSelections = selections;
                        applyFilters();
                    }
                }
           }
        }  else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends the same pair of flags to every tab, each cast to TasksFragment.
     */
    private void applyFilters() {
        for (final TabsAdapter.TabInfo tabInfo : tabsAdapter.getTabs()) {
            TasksFragment tasksFragment = (TasksFragment)tabInfo.fragment;
            tasksFragment.applyFilter(filterSelections[0], filterSelections[1]);
        }
    }
	
	/////////////////////////////////////////////////////////////
	// tabs management
	/**
	 * This method is responsible of adding new tabs
	 */
	private void addTabs() {
	    // Call order sets the page and action bar tab positions: past is 0, current is 1, no date
	    // is 2.
	    tabsAdapter.addTab(R.string.exchange_tasks_past_tab_title, PastTasksFragment.class);
	    tabsAdapter.addTab(R.string.exchange_tasks_current_tab_title, CurrentTasksFragment.class);
        tabsAdapter.addTab(R.string.exchange_tasks_no_date_tab_title, NoDateTasksFragment.class);
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that newInstance puts in the arguments.
        outState.putString("account_uuid", account.getUuid());
        super.onSaveInstanceState(outState);
    }

    public void refresh() {
	    refreshAll();
	}

    /**
     * Resets both filter flags and applies the cleared filter to every tab.
     */
    public void clearFilters(boolean pending, boolean history) {
        filterSelections[0] = false;
        filterSelections[1] = false;
        applyFilters();
    }

    /**
     * Serves the tab fragments to the ViewPager. It also listens to both the pager and the action
     * bar tabs, so selecting either one moves the other.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
	
	public static class TabInfo { 
		
		final TabsAdapter adapter;
		
		int titleResId; 
		Class<? extends Fragment> fragmentClass;
		/**
		 * Created the first time getItem asks for this position, then reused for later calls.
		 */
		Fragment fragment;
		
		public TabInfo(TabsAdapter tabsAdapter) {
			adapter = tabsAdapter;
		}
	}
	
	private ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();
	/**
	 * The page whose action mode is dismissed on the next page change; it starts at 1 to match the
	 * initial pager item.
	 */
	private int selectedPosition = 1;
	final TasksTabsFragment fragment;
	private Context context;
	
	public ArrayList<TabInfo> getTabs() {
	    return tabs;
	}
	
	public TabsAdapter(TasksTabsFragment f, FragmentManager fragmentManager, Context context) {
		super(fragmentManager);
		this.fragment = f;
		this.context = context;
	}
	
	/**
	 * Appends to the list and the action bar together, so a list index equals its action bar tab
	 * position.
	 */
	public void addTab(int titleResId, Class<? extends Fragment> fragmentClass) {
		TabInfo info = new TabInfo(this);
		info.titleResId = titleResId;
		info.fragmentClass = fragmentClass;
		tabs.add(info);
		
		fragment.actionBar.addTab(fragment.actionBar.newTab().setText(context.getText(info.titleResId)).setTabListener(this));
	}
	
	@Override
    public int getCount() {
        return tabs.size();
    }
	
	@Override
	public Fragment getItem(int position) {
		Bundle b = new Bundle();
        // Prepared on every call but applied only when the fragment has no uuid argument yet.
        b.putString("account_uuid", fragment.account.getUuid());
		TabInfo info = tabs.get(position);
		if(info.fragment == null) {
			info.fragment = Fragment.instantiate(context, info.fragmentClass.getName());
		}
		// reinitialize just in case
		if (info.fragment.getArguments() == null || info.fragment.getArguments().getString("account_uuid") == null) {
			info.fragment.setArguments(b);
		}
		return info.fragment;
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
        // Ends any action mode on the page being left before the selection moves.
        Fragment f = tabs.get(selectedPosition).fragment;
        if(f != null) {
            TasksFragment fr = (TasksFragment) f;
            fr.dismissActionMode();
        }
	    
		fragment.actionBar.setSelectedNavigationItem(position);
		
		selectActionBarTab(fragment.actionBar, position);
		
		// Recorded last, so the dismissal above always acts on the page being left.
		selectedPosition = position;
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// Updates the action bar, then moves the pager to the tab's position.
		fragment.actionBar.setSelectedNavigationItem(tab.getPosition());

        selectActionBarTab(fragment.actionBar, tab.getPosition());
		
		fragment.viewPager.setCurrentItem(tab.getPosition());	
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {}
	
	/**
     * Selects the tab in the action bar and, through reflection, in the action bar's tab spinner.
     */
    private void selectActionBarTab(ActionBar actionBar, int position) {
        actionBar.setSelectedNavigationItem(position);
        // the tab spinner shown when the tabs are collapsed does not follow the selection,
        // so its selection is set through reflection
        try {
            // Looks up the platform "action_bar" view by its android id. Any failure in the
            // reflection chain falls through to the empty catch, leaving only the plain selection
            // above.
            View v = fragment.getActivity().findViewById(fragment.getResources().getIdentifier("action_bar", "id", "android"));
            Field f = v.getClass().getDeclaredField("mTabScrollView");
            f.setAccessible(true);
            Object mTabScrollView = f.get(v);
            if (mTabScrollView != null) {
                Field f2 = mTabScrollView.getClass().getDeclaredField("mTabSpinner");
                f2.setAccessible(true);
                Object mTabSpinner = f2.get(mTabScrollView);
                if (mTabSpinner != null) {
                    // setSelection(int, boolean) is looked up on the spinner's superclass rather
                    // than on the spinner's own class.
                    Method m = mTabSpinner.getClass().getSuperclass().getDeclaredMethod("setSelection", int.class, boolean.class);
                    m.invoke(mTabSpinner, position, true);
                }
            }
        } catch (Exception ex) {
            // Nothing to do if we can't get access to whatever that is.
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ((TasksFragment)getItem(position)).setTabsFragment(this.fragment);
        return super.instantiateItem(container, position);
    }
    }
}
