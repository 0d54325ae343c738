/*
 * Hosts a menu drawer holding the dashboard beside one main fragment chosen from the LocalSearch
 * in mainState. Static helpers either switch a live instance in place or put the search into an
 * intent. onCreate, onNewIntent and restoreState turn that search into mainState, and applyState
 * then re-attaches unread listeners and rebuilds the fragments, first waiting for an open one-pane
 * drawer to close. Listeners of the old state are released before mainState is replaced, because
 * they are found through that state. Helper classes share package fields such as mainState,
 * reviewContext and the dialogs, and nested fragment request codes are packed and unpacked here.
 */
package com.melletix.k9.activity.messagelist;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.V4NestedFragmentResultSupport;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.BaseAccount;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.activity.MessageView;
import com.melletix.k9.activity.dashboard.DashboardFragment;
import com.melletix.k9.activity.exchange.calendar.AgendaFragment;
import com.melletix.k9.activity.exchange.calendar.CalendarState;
import com.melletix.k9.activity.exchange.calendar.DayCalendarFragment;
import com.melletix.k9.activity.exchange.calendar.FullMonthCalendarFragment;
import com.melletix.k9.activity.exchange.contacts.ContactsFragment;
import com.melletix.k9.activity.exchange.notes.NotesFragment;
import com.melletix.k9.activity.exchange.tasks.TasksTabsFragment;
import com.melletix.k9.activity.setup.SetupActivity;
import com.melletix.k9.controller.AbstractController;
import com.melletix.k9.controller.AbstractController.ControllerType;
import com.melletix.k9.controller.CommandManager;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.helper.SettingsUtils;
import com.melletix.k9.mail.exchange.calendar.CalendarController;
import com.melletix.k9.mail.exchange.calendar.CalendarEventHandler;
import com.melletix.k9.mail.exchange.calendar.EventRefreshTask;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SearchAccount;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import pl.meldetro.securemail.PromoDialogs;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.profeatures.ProFeature;
import pl.meldetro.securemail.profeatures.ProFeaturesFragment;
import pl.meldetro.securemail.profeatures.ProFeaturesHelper;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securemail.utils.CloseClickListener;
import pl.meldetro.securephone.activity.base.MEFragmentActivity;
import pl.meldetro.securephone.activity.theme.ThemeItem;
import pl.meldetro.securephone.activity.theme.ThemeManager;
import pl.meldetro.securephone.android.NotificationIdManager;
import pl.meldetro.securephone.android.activity.certmanager.KeyStoreIntegrityDialogFragment;
import pl.meldetro.securephone.contacts.ForceUpdateDialog;
import pl.meldetro.securephone.inapp.PurchaseListener;
import pl.meldetro.securephone.inapp.ShoppingMall;
import pl.meldetro.securephone.review.ReviewContext;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreChecker;

public class MessageListActivity extends MEFragmentActivity implements IFragmentInteraction {

	/**
	 * Static, so all instances share one flag: true from onResume until onPause.
	 */
	public static boolean resumed = false;
	private static final int[] sep = { 1 << 0, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1 << 10, 1 << 11, 1 << 12 };
	/**
	 * Only sep[4] is read, giving 16 - 1 = 15. A fragment index below 15, stored as index + 1,
	 * fills one 4-bit level with a value from 1 to 15, which leaves 0 to mean no level.
	 */
	private static final int maskFragmentIndex = sep[4] - 1;

	/**
	 * This single shared listener serves one-account modes. The unified inbox uses one listener
	 * per account in unreadListeners, keyed by getUuid(), and detachAllUnreadListeners
	 * looks that key up again through getAccount.
	 */
	private MessagingListener unreadListener = new MessageListActivity$UnreadMessagesListener(this);
	/**
	 * Rebuilt on every unified-inbox attach. detachAllUnreadListeners removes the listeners from
	 * their controllers but leaves the map entries in place until that clear.
	 */
	private Map<String, MessagingListener> unreadListeners = new HashMap<String, MessagingListener>();

	/**
	 * Pairs onSearchChanged with refreshList: a second start while loading is ignored, and a
	 * finish without a start does nothing.
	 */
	private AtomicBoolean loading = new AtomicBoolean(false);

	/**
	 * Read from a resource in setupDrawer; when true the drawer is static and applyState never
	 * waits for it to close.
	 */
	private boolean isTwoPane;

	/**
	 * Static, so a dialog shown by an earlier instance is dismissed before showAutoSyncDialog
	 * builds a new one.
	 */
	private static AlertDialog autoSyncDisabledDialog;

	/**
	 * Current mode, account and search. Replaced in restoreState, handleIntent and switchSearch,
	 * saved in onSaveInstanceState, and read by the helper classes.
	 */
	MainActivityState mainState;
	public MenuDrawer menuDrawer;
	/**
	 * cancelActionBarUpdate cancels it before refreshActionBar starts another one, and also
	 * whenever updateFragments rebuilds the screen.
	 */
	private MessageListActivity$ActionBarUpdateAsyncTask actionBarUpdateTask;
	/**
	 * A new one is created for each MessageListFragment built in updateFragments.
	 */
	private LockScreenListener lockScreenListener;

	/**
	 * Null until RequestReviewAsyncTask delivers it; the review handler checks for null before
	 * using it.
	 */
	ReviewContext reviewContext;
	MessageListActivity$RequestReviewHandler reviewHandler;
    /**
     * Holds the epoch milliseconds after which shouldAskReview answers true. The review and never
     * buttons store Long.MAX_VALUE, so that moment never comes.
     */
    private final String reviewRequestTimeKey = "PREFERENCE_KEY_REVIEW_REQUEST_TIME";
    /**
     * Days added to the current time, both on the first shouldAskReview call and when the user
     * picks not now.
     */
    private final int reviewDelayDays = 6;

    /**
     * Read by the review handler. onPostResume sets a true instance, and onCreate and onPause set
     * false ones.
     */
    AtomicBoolean postResumed;

	/**
	 * Reference to last Main Fragment instance, used in
	 * {@link #onKeyDown(int, KeyEvent)}.
	 */
	WeakReference<Fragment> mainFragmentRef;

	/**
	 * Progress dialog shown while accounts are checked after an update
	 */
	AlertDialog accountsCheckDialog;
	/**
	 * Kept so that startAccountsCheck and onDestroy can cancel a running check.
	 */
	private MessageListActivity$AccountsSettingsCheckingAfterUpdateTask accountsCheckTask;
	/**
	 * Set by GetMigrationStatusAsyncTask; onStop dismisses and clears it.
	 */
	Dialog migrationDialog;

	/**
	 * In one-account modes the shared unreadListener is registered with that account's messaging
	 * controller. In unified inbox mode a fresh listener per account goes into unreadListeners.
	 * Nothing is registered for a null state, for an account without a command manager, or for
	 * another mode with no account.
	 */
	private void attachUnreadListeners(MainActivityState modeState) {
		if (modeState != null) {
			Account account = modeState.getAccount();
			if (account != null) {
				CommandManager commandMgr = K9.app.getCommandManager(account.getUuid());
				if (commandMgr != null) {
					MessagingController ctrl = (MessagingController) commandMgr
							.getController(AbstractController.ControllerType.MESSAGING_CONTROLLER);
					// Removing an already registered listener first keeps it in the controller's
					// list only once after repeated applyState calls.
					if (ctrl.getListeners().contains(unreadListener)) {
						detachUnreadListener(modeState);
					}
					ctrl.addListener(unreadListener);
				}
			} else if (modeState.getMode() == MainActivityMode.UNIFIED_INBOX) {
				// Old per-account listeners are unregistered and forgotten before new ones are
				// made, so a second unified attach does not leave two listeners per account.
				detachAllUnreadListeners();
				unreadListeners.clear();
				Account[] accounts = Preferences.getPreferences(this).getAccounts();
				for (Account acc : accounts) {
					CommandManager commandMgr = K9.app.getCommandManager(acc.getUuid());
					if (commandMgr != null) {
						MessagingController ctrl = (MessagingController) commandMgr
								.getController(AbstractController.ControllerType.MESSAGING_CONTROLLER);
						MessagingListener uml = new MessageListActivity$UnreadMessagesListener(this);
						unreadListeners.put(acc.getUuid(), uml);
						ctrl.addListener(uml);
					}
				}
			}
		}
	}

	/**
	 * Needs the state the listeners were attached for, so callers run it before mainState is
	 * replaced. A null state, as on the first handleIntent, does nothing.
	 */
	private void releaseUnreadListeners(MainActivityState modeState) {
		if (modeState != null) {
			if (modeState.getMode() == MainActivityMode.UNIFIED_INBOX) {
				detachAllUnreadListeners();
			} else {
				detachUnreadListener(modeState);
			}
		}
	}

	private void detachUnreadListener(MainActivityState modeState) {
		if (modeState != null) {
			Account account = modeState.getAccount();
			if (account != null) {
				CommandManager commandMgr = K9.app.getCommandManager(account.getUuid());
				if (commandMgr != null) {
					MessagingController ctrl = (MessagingController) commandMgr
							.getController(AbstractController.ControllerType.MESSAGING_CONTROLLER);
					if (ctrl.getListeners().contains(unreadListener)) {
						ctrl.removeListener(unreadListener);
					}
				}
			}
		}
	}

	/**
	 * Looks each account up again by its map key; an account that no longer exists, or one without
	 * a command manager, is skipped.
	 */
	private void detachAllUnreadListeners() {
		Preferences prefs = Preferences.getPreferences(this);
		for (String accountUuid : unreadListeners.keySet()) {
			MessagingListener listener = unreadListeners.get(accountUuid);
			Account acc = prefs.getAccount(accountUuid);
			if (acc != null) {
				CommandManager commandMgr = K9.app.getCommandManager(acc.getUuid());
				if (commandMgr != null) {
					MessagingController ctrl = (MessagingController) commandMgr
							.getController(AbstractController.ControllerType.MESSAGING_CONTROLLER);
					if (ctrl.getListeners().contains(listener)) {
						ctrl.removeListener(listener);
					}
				}
			}
		}
	}

	/**
	 * With no default account the setup flow starts; otherwise the account returned by
	 * getStartAccount is opened through startForAccount.
	 */
	public static void startDefault(Context context) {
		Preferences prefs = Preferences.getPreferences(context);
		Account account = prefs.getDefaultAccount();
		if (account == null) {
			SetupActivity.launch(context);
		} else {
			startForAccount(context, prefs.getStartAccount());
		}
	}

	/**
	 * A SearchAccount opens its own search and an Account opens its inbox folder; anything else,
	 * null included, falls back to startDefault.
	 */
	public static void startForAccount(Context context, BaseAccount account) {
		if (account instanceof SearchAccount) {
			LocalSearch accountSearch = ((SearchAccount) account).getSearch();
			startSearch(context, accountSearch);
		} else if (account instanceof Account) {
			Account realAccount = (Account) account;
			startFolder(context, realAccount, realAccount.getInboxFolderName());
		} else {
			startDefault(context);
		}
	}

	/**
	 * matchAll is false here, while the intent builders below set it true. A null folder name
	 * means the inbox.
	 */
	public static void startFolder(Context context, Account account, String folderName) {
		LocalSearch search = new LocalSearch();
		search.setMatchAll(false);
		search.addAccount(account.getUuid());
		if (folderName == null) {
			folderName = account.getInboxFolderName();
		}
		search.addFolder(folderName);
		search.setName(folderName);
		startSearch(context, search);
	}

	/**
	 * Unlike createSearchIntent, the search goes inside a nested Bundle under
	 * "search_bundle_workaround", and no "search" extra is set.
	 */
	public static Intent createAccountIntent(Context context, Account account) {
		LocalSearch search = new LocalSearch();
		search.setMatchAll(true);
		search.addAccount(account.getUuid());
		final String folderName = account.getInboxFolderName();
		search.addFolder(folderName);
		search.setName(folderName);
		final Intent intent = new Intent(context, MessageListActivity.class);
		final Bundle extras = new Bundle();
		extras.putParcelable("search", search);
		intent.putExtra("search_bundle_workaround", extras);
		return intent;
	}

	public static Intent createFolderIntent(Context context, Account account, String folderName) {
		LocalSearch search = new LocalSearch();
		search.setMatchAll(true);
		search.addAccount(account.getUuid());
		if (folderName == null) {
			folderName = account.getInboxFolderName();
		}
		search.addFolder(folderName);
		search.setName(folderName);
		return createSearchIntent(context, search);
	}

	/**
	 * handleIntent reads "open_calendar" as an account UUID and opens that account's month view at
	 * the current time.
	 */
	public static Intent createCalendarIntent(Context context, String accountUuid) {
		Intent intent = new Intent(context, MessageListActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("open_calendar", accountUuid);

		return intent;
	}

	public static Intent createSearchAccountIntent(Context context, SearchAccount searchAccount) {
		LocalSearch search = searchAccount.getSearch();
		return createSearchIntentNewTask(context, search);
	}

	public static Intent createSearchAccountActivityIntent(Context context, SearchAccount searchAccount) {
		LocalSearch search = searchAccount.getSearch();
		return createSearchIntent(context, search);
	}

	/**
	 * setFlags replaces every flag already on the intent with SINGLE_TOP, so, for example, the
	 * NEW_TASK flag from createSearchIntentNewTask does not survive. handleIntent copies the
	 * reference into mainState.
	 */
	public static Intent withMessageReference(Intent intent, MessageReference messageReference) {
		intent.putExtra("open_msg_ref", messageReference);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/**
	 * A live instance passed as context switches in place; any other context, including a
	 * finishing instance, starts a new activity.
	 */
	public static void startSearch(Context context, LocalSearch search) {
		if (context instanceof MessageListActivity && !((MessageListActivity) context).isFinishing()) {
			((MessageListActivity) context).switchSearch(search);
		} else {
			context.startActivity(createSearchIntentNewTask(context, search));
		}
	}

	/**
	 * The threaded flag makes updateFragments show ContactsFragment for this search.
	 */
	public static void openContactsView(Context context, Account account) {
		LocalSearch search = new LocalSearch();
		search.addAccount(account.getUuid());
		search.setThreaded(true);
		if (context instanceof MessageListActivity && !((MessageListActivity) context).isFinishing()) {
			((MessageListActivity) context).switchSearch(search);
		} else {
			startSearch(context, search);
		}
	}

	/**
	 * Month view first starts an EventRefreshTask. subscribedOnly marks the search as a calendar
	 * search for updateFragments, and creationTime carries the time to show.
	 */
	public static void openCalendarView(Context context, Account account,
			long millisFromEpoch, CalendarState calendarState) {

		if (calendarState == CalendarState.MONTH_VIEW) {
			EventRefreshTask task = new EventRefreshTask();
			task.execute(context, account);
		}

		LocalSearch search = new LocalSearch();
		search.addFolder(account.getCalendarFolderName());
		search.addAccount(account.getUuid());
		search.setSubscribedOnly(true);
		search.setCalendarState(calendarState);
		search.setCreationTime(millisFromEpoch);

		if (context instanceof MessageListActivity && !((MessageListActivity) context).isFinishing()) {
			((MessageListActivity) context).switchSearch(search);
		} else {
			startSearch(context, search);
		}
	}

	/**
	 * NEW_TASK lets a non-activity context start the activity. CLEAR_TOP with SINGLE_TOP delivers
	 * the intent to an existing instance through onNewIntent instead of stacking a new one.
	 */
	public static Intent createSearchIntentNewTask(Context context, LocalSearch search) {
		Intent intent = createSearchIntent(context, search);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	public static Intent createSearchIntent(Context context, LocalSearch search) {
		Intent intent = new Intent(context, MessageListActivity.class);
		intent.putExtra("search", search);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Preferences prefs = Preferences.getPreferences(K9.app);
        prefs.loadAccounts();
		final Account[] accounts = prefs.getAccounts();
		// With no accounts the activity still calls super.onCreate, which the platform requires
		// even before finish, and then hands over to setup.
		if (accounts.length < 1) {
			super.onCreate(savedInstanceState);
			SetupActivity.launch(this);
			finish();
			return;
		}
		long start = System.currentTimeMillis();
		// Both calls come before super.onCreate builds the window.
		getSherlock().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		initTheme();
		// saved state is applied below through restoreState()
		super.onCreate(null);
		initActivity();
		lockGuard.enable();

		setupDrawer();
		PromoDialogs.showPromoIfNeeded(this);
		checkVersionUpgrade();
		checkKeyStoreIntegrity();

		// A saved state restores the stored mainState; otherwise the launch intent is parsed.
		if (savedInstanceState != null) {
			restoreState(savedInstanceState);
		} else {
			handleIntent(getIntent());
		}


		// Both must exist before onStart, which always follows onCreate and starts
		// RequestReviewAsyncTask, whose result goes to reviewHandler.
		postResumed = new AtomicBoolean(false);
		reviewHandler = new MessageListActivity$RequestReviewHandler(this);

		MLog.debug("BENCH", "MessageListActivity onCreate " + (System.currentTimeMillis() - start));
		
		showAutoSyncDialog();
	}

	@Override
	public void onNewIntent(Intent intent) {
		// With no default account, setup starts and this instance finishes; otherwise the new
		// intent replaces the current state.
		if (Preferences.getPreferences(this).getDefaultAccount() == null) {
			SetupActivity.launch(this);
			finish();
		} else {
			setIntent(intent);
			handleIntent(intent);
		}
	}

	private void restoreState(Bundle savedInstanceState) {
		// The key matches the one written in onSaveInstanceState.
		mainState = savedInstanceState.getParcelable("MessageListActivity");
		applyState();
	}

	/**
	 * The order matters: listeners of the old state are released, mainState is rebuilt from the
	 * intent, the extras adjust it, and applyState then attaches listeners and rebuilds the
	 * fragments.
	 */
	private void handleIntent(Intent intent) {
		setIntent(intent); // save intent returned by getIntent() method
		releaseUnreadListeners(mainState);
		mainState = MainActivityState.fromIntent(intent);
		if (intent.hasExtra("open_msg_ref")) {
			MessageReference reference = intent.getParcelableExtra("open_msg_ref");
			mainState.setMessageReference(reference);
		} else if (intent.hasExtra("open_calendar")) {
			String accountUuid = intent.getStringExtra("open_calendar");
			Account account = Preferences.getPreferences(this).getAccount(accountUuid);
			long millis = System.currentTimeMillis();
			CalendarState calendarState = CalendarState.MONTH_VIEW;
			// On this path openCalendarView calls switchSearch on this instance, which already
			// applies the calendar state; the applyState below then runs again with that state.
			this.openCalendarView(this, account, millis, calendarState);
		}
		applyState();
	}

	private void checkKeyStoreIntegrity() {
		if (KeyStoreChecker.isCorrupted()) {
			// Reusing the fragment found under "warning" keeps a single warning dialog across
			// recreations.
			SherlockDialogFragment dialogFragment = (SherlockDialogFragment) getSupportFragmentManager().findFragmentByTag("warning");
			if (dialogFragment == null) {
				dialogFragment = KeyStoreIntegrityDialogFragment.newInstance();
			}
			if (!dialogFragment.isAdded()) {
				dialogFragment.show(getSupportFragmentManager(), "warning");
			}
		}
	}

	/**
	 * Two-pane layouts keep a static drawer. Others get a left overlay drawer that opens by
	 * dragging anywhere in the window, sized by computeDrawerWidth.
	 */
	private void setupDrawer() {
		isTwoPane = getResources().getBoolean(R.bool.is_static_two_pane);
		if (isTwoPane) {
			menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.STATIC);
		} else {
			menuDrawer = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.LEFT, MenuDrawer.MENU_DRAG_WINDOW);
			menuDrawer.setSlideDrawable(R.drawable.ic_drawer);
			menuDrawer.setDrawerIndicatorEnabled(true);

			menuDrawer.setMenuSize(computeDrawerWidth());
		}
		menuDrawer.setContentView(R.layout.message_list_main_fragment_container);
		menuDrawer.setMenuView(R.layout.message_list_dashboard_fragment_container);
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;

		try {
			// The forced-update dialog shows only if one was created and the license enforces
			// updates; any failure is printed so that resuming goes on.
			DialogFragment dialog = ForceUpdateDialog.createUpdateDialog(this, getPackageName());
			if (dialog != null && SmimeLibrary.getLicenseInfo().isUpdateEnforced()) {
				dialog.show(getSupportFragmentManager(), "force_update_dialog");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


		// If the current search names an account that is neither the main account nor still
		// configured, this instance finishes and the default screen opens instead.
		String[] accounts = mainState.getSearch().getAccounts();
		Preferences prefs = Preferences.getPreferences(this);
		String defAccountUuid = prefs.getMainAccount().getUuid();

		boolean uuidExists = true;
		for (String account : accounts) {
			if (!defAccountUuid.equals(account) && prefs.getAccount(account) == null) {
				uuidExists = false;
				break;
			}
		}

		if (!uuidExists) {
			finish();
			startDefault(this);
		} else {
			// Otherwise new-message notifications are cleared and the seasonal dialog check runs.
			cancelNewMessageNotifications();
			checkChristmasDialog();
		}

	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The review handler reads this flag; any prompt that arrived before this point is then
		// shown.
		postResumed = new AtomicBoolean(true);
		reviewHandler.flushPendingMessage();
	}

	@Override
	protected void onPause() {
		postResumed = new AtomicBoolean(false);
		// Dismissed on pause because onResume creates and shows a fresh one each time.
		DialogFragment dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("force_update_dialog");
		if (dialog != null) {
			dialog.dismiss();
		}

		resumed = false;
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("MessageListActivity", mainState);
		super.onSaveInstanceState(outState);
	}

	@Override
	@SuppressLint("NewApi")
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the options menu for the new configuration; NewApi is suppressed for this call.
		invalidateOptionsMenu();
	}

	public void openMenu() {
		menuDrawer.openMenu();
	}

	/**
	 * Same order as handleIntent: release the old listeners, replace mainState, then apply.
	 */
	private void switchSearch(LocalSearch search) {
		releaseUnreadListeners(mainState);
		mainState = MainActivityState.fromSearch(search);
		applyState();
	}

	private void applyState() {
		attachUnreadListeners(mainState);
		// an open one-pane drawer is closed first; fragments are updated once it is closed
		if (!isTwoPane && menuDrawer.getDrawerState() == MenuDrawer.STATE_OPEN) {
			setupDrawerListener();
		} else {
			updateFragments();
		}
		cancelNewMessageNotifications();
	}

	/**
	 * Each account has one tag, "NewMessage" followed by its account number. Only tags for which
	 * NotificationIdManager holds an id are cancelled.
	 */
	private void cancelNewMessageNotifications() {
		List<String> notTags = new ArrayList<String>();
		Account[] accounts = Preferences.getPreferences(K9.app).getAccounts();
		for (Account acc : accounts) {
			notTags.add("NewMessage" + acc.getAccountNumber());
		}
		NotificationManager notMgr = (NotificationManager) K9.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String tag : notTags) {
			if (NotificationIdManager.hasNotificationId(tag)) {
				notMgr.cancel(NotificationIdManager.getNotificationId(tag));
			}
		}
	}

	private void setupDrawerListener() {
		// The listener removes itself after the first close, so later drawer closes do not rebuild
		// the fragments again.
		menuDrawer.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {
			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {
			}

			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				switch (newState) {
				case MenuDrawer.STATE_CLOSED:
					updateFragments();
					menuDrawer.setOnDrawerStateChangeListener(null);
					break;
				default:
					break;
				}
			}
		});
		menuDrawer.closeMenu();
		MessageView.closeIfOpen(this);
	}

	/**
	 * Picks the main fragment by search flags in this order: subscribedOnly for calendar, threaded
	 * for contacts, exactMatch for notes, needsRefresh for tasks, and otherwise the message list.
	 * A search with both threaded and exactMatch therefore gets contacts. Every branch except the
	 * last needs a non-null account.
	 */
	final void updateFragments() {
		MLog.debug(MLog.getTag(this), "updateFragments()");

		final Account account = mainState.getAccount();

		Fragment fragment;
		FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction ft = fragmentManager.beginTransaction();
		if (mainState.getSearch().getSubscribedOnly()) {
			// if Calendar Fragment is needed
			fragment = createCalendarFragment(
					account,
					mainState.getSearch().getCreationTime(),
					mainState.getSearch().getCalendarState());
		} else if (mainState.getSearch().getThreaded()) {
			// if Contacts fragment is needed
			fragment = ContactsFragment.newInstance(account.getUuid());
		} else if (mainState.getSearch().getExactMatch()) {
			// if Notes fragment is needed
			fragment = NotesFragment.newInstance(account.getUuid());
		} else if (mainState.getSearch().getNeedsRefresh()) {
			// if Tasks fragment is needed
			fragment = TasksTabsFragment.newInstance(account.getUuid());
		} else {
			// default fragment
            lockScreenListener = new LockScreenListener(this);
            fragment = MessageListFragment.newInstance(mainState.getSearch(), lockScreenListener);

			try {
				MessageInfoHolder holder = mainState.getMessageInfoHolder();
				if (holder != null) {
					// The reference is cleared from the state so a later rebuild does not reopen
					// the same message; the message travels instead as the "open_msg_ref" fragment
					// argument.
					mainState.setMessageReference(null);
					Bundle bundle = fragment.getArguments();
					if (bundle == null) {
						bundle = new Bundle();
					}
					bundle.putParcelable("open_msg_ref", MessageReference.fromMessageInfoHolder(holder));
					fragment.setArguments(bundle);
				}
			} catch (Exception e) {
				MLog.error(MLog.getTag(MessageListActivity.class), e.getMessage(), e);
			}
			MessageView.closeIfOpen(this);
		}

		DashboardFragment.addToContainer(getSupportFragmentManager(), ft, R.id.message_list_dashboard_fragment, account);
		ft.replace(R.id.message_list_main_fragment, fragment, "messageListTag");
		// Allowing state loss lets the replacement go through even after the activity state has
		// been saved.
		ft.commitAllowingStateLoss();
		cancelActionBarUpdate();

		// Weak, so a replaced fragment can be collected; onKeyDown, onKeyUp and the unread
		// listener read it.
		mainFragmentRef = new WeakReference<Fragment>(fragment);
	}

	/**
	 * WEEK_VIEW shows 7 days and DAY_VIEW shows 1 in DayCalendarFragment, and an unknown state
	 * falls back to the month view. The fragment is wrapped in a CalendarEventHandler registered
	 * as primary handler 0, and the drawer is closed.
	 */
	private Fragment createCalendarFragment(Account account, Long creationTime, CalendarState calendar) {
		CalendarController controller = CalendarController.getInstance(this);
		controller.setAccount(account);

		Fragment fragment = null;
		switch (calendar) {
		case MONTH_VIEW:
			fragment = new FullMonthCalendarFragment(this,
					account.getUuid(), creationTime, false);
			break;
		case WEEK_VIEW:
			fragment = new DayCalendarFragment(this, account, creationTime, 7);
			break;
		case DAY_VIEW:
			fragment = new DayCalendarFragment(this, account, creationTime, 1);
			break;
		case AGENDA_VIEW:
			fragment = new AgendaFragment(this, account, creationTime, false);
			break;
		default:
			fragment = new FullMonthCalendarFragment(this,
					account.getUuid(), creationTime, false);
		}

		fragment.setHasOptionsMenu(true);
		// Weak, so the controller's handler does not keep a replaced fragment alive.
		WeakReference<Fragment> weakReference = new WeakReference<Fragment>(fragment);
		CalendarEventHandler calendarHandler = new CalendarEventHandler(this, weakReference);
		controller.setPrimaryHandler(0, calendarHandler);

		menuDrawer.closeMenu();

		return fragment;
	}

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        // A request code of 128 or more is passed straight to the platform without packing.
        if ((requestCode & 0xFFFFFF80) != 0)
            super.startActivityFromFragment(fragment, intent, requestCode);
        else {
            // nested fragment indexes are packed 4 bits per level above the low 7 request code bits
            int index = 0;
            int levels = 2;
            int level = 0;
            // Example: request code 5 from a fragment at index 2 under a top-level fragment at
            // index 0. Pass one stores 2 + 1 = 3. Pass two shifts that to 48 and adds 0 + 1,
            // giving 49; the parent is then null, so level stays 1. The final code is (49 << 7) +
            // 5 = 6277, with the innermost fragment in the higher nibble.
            do {
                index <<= 4; // Next level.
                int _index = V4NestedFragmentResultSupport.fragmentIndex(fragment);
                if (_index < 0)
                    throw new IllegalStateException("Fragment is out of FragmentManager: " + fragment);
                // An index of 15 or more would not fit in a 4-bit level, so it is refused.
                if (_index >= maskFragmentIndex)
                    throw new IllegalStateException("Too many fragments inside (max " + maskFragmentIndex + "): " + fragment.getParentFragment());
                index += (_index + 1);
                fragment = fragment.getParentFragment();
            } while (fragment != null && ++level < levels);
            // Stopping after 2 passes means at most a fragment and its parent, which is 8 index
            // bits.
            if (level >= levels)
                throw new IllegalStateException("Too deep structure of fragments, max 2");
            requestCode = (index << 7) + (requestCode & 0x7F);
            super.startActivityForResult(intent, requestCode);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// These three result codes refresh a day or agenda view found under the main container's
    	// tag and skip nested dispatch.
    	if(resultCode == 100001 || resultCode == 100002 ||
    	   resultCode == 100003) {
    	    Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("messageListTag");
    	    if(currentFragment instanceof DayCalendarFragment) {
    	        ((DayCalendarFragment)currentFragment).refresh();
    	    }
    	    else if(currentFragment instanceof AgendaFragment) {
    	        ((AgendaFragment)currentFragment).refresh();
    	    }
    	}
    	else if((requestCode & 0xFFFF0000) != 0)
    		super.onActivityResult(requestCode, resultCode, data);
    	else {
    		V4NestedFragmentResultSupport.activityFragmentsNoteStateNotSaved(this);
    		// walk down the nested fragment indexes packed in the request code
    		int index = requestCode >>> 7;
    		// Continuing the example: 6277 >>> 7 is 49. The low nibble 1 picks active fragment 0,
    		// and 49 >>> 4 leaves 3, which picks child fragment 2. The next shift gives 0, so that
    		// child gets onActivityResult with 6277 & 0x7F, which is 5.
    		if (index != 0) {
    			ArrayList<Fragment> fragments = V4NestedFragmentResultSupport.activityFragmentsActive(this);
    			Fragment fragment = null;
    			do {
    				int n = (index & 0x0F) - 1;
    				// A missing fragment list or an out-of-range index ends the call here, without
    				// calling super.
    				if (fragments == null || n < 0 || n >= fragments.size())
    					return;
    				fragment = fragments.get(n);
    				if (fragment != null) {
    					fragments = V4NestedFragmentResultSupport.fragmentChildFragmentManagerActive(fragment);
    					if ((index >>>= 4) != 0)
    						continue;
    				}
    				if (fragment != null)
    					fragment.onActivityResult(requestCode & 0x7F, resultCode, data);
    				break;
    			} while (true);
    		}
    		// Also reached after a fragment has received the result, and when no index was packed.
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    }

	/**
	 * The stored version defaults to 0, so a first install also counts as an upgrade. If the
	 * package version cannot be read, it stays 0 and nothing runs.
	 */
	private void checkVersionUpgrade() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sharedPref.edit();
		int keyVerNo = sharedPref.getInt("key_version_code", 0);
		int newVerNo = 0;

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			newVerNo = pInfo.versionCode;
		} catch (Exception ignore) {
		}

		if (newVerNo > keyVerNo) {
			onVersionUpgrade(newVerNo, keyVerNo);
			if (editor != null) {
				editor.putInt("key_version_code", newVerNo).commit();
			}
			
			// On each upgrade, accounts without a store URI are deleted, and local folder sizes
			// above 2000 are capped at 2000.
			Account[] accounts = Preferences.getPreferences(this).getAccounts();
			for (Account acc : accounts) {
				if(acc.getStoreUri() == null) {
					Preferences.getPreferences(this).deleteAccount(acc);
				}
				else {
					if(acc.getLocalFolderSize() > 2000) {
						acc.setLocalFolderSize(2000);
						acc.savePreferences(Preferences.getPreferences(this));
					}
				}
			}
			
			// Purchases are refreshed off the UI thread; pro-feature state is then updated on the
			// UI thread with a NullPurchaseListener.
			AsyncTask<Void, Void, Void> paTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void...params) {
					ShoppingMall.getShop().refreshPurchases(MessageListActivity.this);
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					ProFeaturesFragment.updatePurchaseState(MessageListActivity.this, new PurchaseListener.NullPurchaseListener());
				}
			};
			paTask.execute();

			// check accounts settings only if version has not been installed for the first time
			if (keyVerNo > 0) {
				startAccountsCheck();
			}
		}

	}

	/**
	 * Previous version codes from 1 through 8156 get every pro feature enabled; 0, meaning a first
	 * install, does not. Local synchronization is switched back on if it was off, and the
	 * auto-sync hint's don't-show flag is reset.
	 */
	private void onVersionUpgrade(int newVerNo, int oldVerNo) {
		showWorldCupThemeDialog();

		showWhatsNewDialog();

		if (oldVerNo > 0 && oldVerNo <= 8156) {
			enableProFeatures();
		}

		if(!Preferences.getPreferences(this).getSharedPreferences().getBoolean("localSynchronization", true)) {
			SettingsUtils.enableLocalSynchronization(K9.app);
		}
		Preferences.getPreferences(this).getSharedPreferences().edit().putBoolean("auto_synchronization_disabled_dont_show_message", false).commit();
	}

	/**
	 * The offer is made only once, because the asked flag is saved right after showing, whatever
	 * the answer. Yes applies the named theme, then finishes and restarts through startDefault.
	 */
	private void showWorldCupThemeDialog() {
		// the World Cup theme is offered only before 14 July 2014
		Calendar wcTermEnd = Calendar.getInstance();
		wcTermEnd.set(2014, Calendar.JULY, 14, 0, 0, 0);

		if(Calendar.getInstance().before(wcTermEnd)) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			if(!sharedPref.getBoolean("asked_for_world_cut_theme", false)) {
				DialogBuilder builder = DialogBuilder.newBuilder(this);
				builder.setTitleTextResource(R.string.worldcup_theme_title);
				builder.setMessageTextResource(R.string.worldcup_theme_message);
				builder.setNegativeButton(R.string.worldcup_theme_no, new CloseClickListener());
				builder.setPositiveButton(R.string.worldcup_theme_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						applyThemeByName("WorldCup2014");
						
						dialog.dismiss();
						
						finish();
						
						startDefault(MessageListActivity.this);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

				sharedPref.edit().putBoolean("asked_for_world_cut_theme", true).commit();
			}
		}
	}

	/**
	 * Called from each onResume; shows the seasonal dialog at most once per calendar year and
	 * marks it seen as soon as it is shown.
	 */
	private void checkChristmasDialog() {

		if (isChristmasSeason()) {
			boolean hasSeenThisYear = hasSeenChristmasDialog();

			if (!hasSeenThisYear) {
				showChristmasDialog();
				markChristmasDialogSeen();
			}
		}
	}

	private void showChristmasDialog() {
		DialogBuilder builder = DialogBuilder.newBuilder(this);
		builder.setTitleTextResource(R.string.merry_christmas_dialog_title);
		builder.setMessageTextResource(R.string.merry_christmas_dialog_message);
		builder.setNegativeButton(R.string.worldcup_theme_no, new CloseClickListener());
		// Yes applies the named theme and restarts the screen the same way as the other theme
		// offer.
		builder.setPositiveButton(R.string.worldcup_theme_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				applyThemeByName("HoloRedChristmas");
				
				dialog.dismiss();
				
				finish();
				
				startDefault(MessageListActivity.this);
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private boolean hasSeenChristmasDialog() {
		boolean hasSeenThisYear = false;

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		int previousYear = sharedPref.getInt("merry_christmas_dialog_seen_year", 0);
		// A stored year of 0, the default, is below any current year, so the first season shows
		// the dialog.
		hasSeenThisYear = previousYear >= currentYear();

		return hasSeenThisYear;
	}

	private int currentYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	private void markChristmasDialogSeen() {
		int year = currentYear();

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		sharedPref.edit().putInt("merry_christmas_dialog_seen_year", year).apply();
	}

	private boolean isChristmasSeason() {
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int month = calendar.get(Calendar.MONTH);

		// Calendar.MONTH is zero-based, which is why the comparison uses the DECEMBER constant
		// rather than 12.
		return (month == Calendar.DECEMBER && day >= 23 && day <= 31);
	}

	/**
	 * Applies the first theme whose name matches exactly; with no match the theme is left
	 * unchanged.
	 */
	private void applyThemeByName(String name) {
		for (ThemeItem themeItem : ThemeManager.getThemes()) {
			if (themeItem.getName().equals(name)) {
				ThemeManager.applyTheme(this, themeItem);
				break;
			}
		}
	}
	
	public void showAutoSyncDialog() {
		final SharedPreferences localSyncPrefs = Preferences.getPreferences(this).getSharedPreferences();
		boolean dontShowMessage = localSyncPrefs.getBoolean("auto_synchronization_disabled_dont_show_message", false);
		boolean localSynchronization = localSyncPrefs.getBoolean("localSynchronization", true);
				
		// Shown only when local synchronization is off and the user has not chosen don't show.
		// That button saves the flag, and onVersionUpgrade clears it again.
		if (!dontShowMessage && !localSynchronization) {

			if (autoSyncDisabledDialog != null) {
				autoSyncDisabledDialog.dismiss();
				autoSyncDisabledDialog = null;
			}
			autoSyncDisabledDialog = DialogBuilder.newBuilder(this)
					.setTitleTextResource(R.string.autosynchronization_disabled_dialog_title)
					.setMessageTextResource(R.string.autosynchronization_disabled_dialog_message)
					.setPositiveButton(android.R.string.ok, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setNegativeButton(R.string.autosynchronization_disabled_dialog_dont_show_button, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							localSyncPrefs.edit()
							.putBoolean("auto_synchronization_disabled_dont_show_message", true).commit();
							
							dialog.dismiss();
						}
					}).setCancelable(false).create();
			autoSyncDisabledDialog.show();
		}
	}

	private void enableProFeatures() {
		ProFeaturesHelper pfh = new ProFeaturesHelper(this);
		for (ProFeature proFeature : ProFeature.values()) {
			pfh.setEnabled(proFeature, true);
		}
	}

	private void showWhatsNewDialog() {
		// Dialog id 101 leads to onCreateDialog, which builds the changelog dialog. As a managed
		// dialog it is created once and reused by later showDialog calls.
		showDialog(101, null);
	}

	/**
	 * A running check is told to stop before the new one starts; the new task's onPreExecute
	 * replaces the old progress dialog.
	 */
	private void startAccountsCheck() {
		if (accountsCheckTask != null) {
			accountsCheckTask.cancel();
		}
		accountsCheckTask = new MessageListActivity$AccountsSettingsCheckingAfterUpdateTask(this);
		accountsCheckTask.execute();
	}

	private void cancelActionBarUpdate() {
		if (actionBarUpdateTask != null) {
			actionBarUpdateTask.cancel();
		}
	}

	/**
	 * The previous task gets cancel() before a new one starts.
	 */
	public void refreshActionBar() {
		cancelActionBarUpdate();
		actionBarUpdateTask = new MessageListActivity$ActionBarUpdateAsyncTask(this);
		actionBarUpdateTask.execute();
	}

	/** The calendar and notes fragments report a resumed or loaded view; the action bar follows it. */
	public void onCalendarResumed() {
		refreshActionBar();
	}

	public void onListLoaded() {
		refreshActionBar();
	}

	/**
	 * Checks run in this order: a collapsible dashboard, an open drawer, then an open message
	 * view, which also resets the drawer width. Unified inbox view leaves the activity, folder
	 * view and unified inbox mode go to the default screen, and anything else reopens the current
	 * account.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		cancelNewMessageNotifications();
		if (DashboardFragment.collapseInContainer(getSupportFragmentManager(), R.id.message_list_dashboard_fragment)) {
			return;
		} else if (menuDrawer.getDrawerState() != MenuDrawer.STATE_CLOSED) {
			menuDrawer.closeMenu();
		} else if (MessageView.closeIfOpen(this)) {
			menuDrawer.setMenuSize(computeDrawerWidth());
		} else if (mainState.isUnifiedInboxView()) {
			super.onBackPressed();
		} else if (mainState.isFolderView()
				|| mainState.getMode() == MainActivityMode.UNIFIED_INBOX) {
			startDefault(this);
		} else {
			MessageListActivity.startForAccount(this, mainState.getAccount());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Handle item selection
		switch (item.getItemId()) {
		// The home button opens or closes the drawer.
		case android.R.id.home:
			menuDrawer.toggleMenu();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onSearchRequested() {
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("messageListTag");
		// Only the message list has a search dialog; the platform search request still runs
		// afterwards.
		if (currentFragment instanceof MessageListFragment)
			((MessageListFragment) currentFragment).openSearchDialog();

		return super.onSearchRequested();
	}

	/**
	 * Releases the current state's listeners, stops any account check and closes its dialog, so
	 * that neither outlives the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseUnreadListeners(mainState);
		if (accountsCheckTask != null) {
			accountsCheckTask.cancel();
		}
		if (accountsCheckDialog != null) {
			accountsCheckDialog.dismiss();
		}
	}
	
	@Override
	protected void onStart() {
		long start = System.currentTimeMillis();
		super.onStart();
		
		// Both tasks are started on every onStart, not just once per creation.
		MessageListActivity$GetMigrationStatusAsyncTask getMigrationStatusAsyncTask = new MessageListActivity$GetMigrationStatusAsyncTask(this);
		getMigrationStatusAsyncTask.execute();

		MessageListActivity$RequestReviewAsyncTask reviewTask = new MessageListActivity$RequestReviewAsyncTask(this);
		reviewTask.execute();
		
		MLog.debug("BENCH", "MessageListActivity onStart " + (System.currentTimeMillis() - start));
	}

	/**
	 * The first call stores now plus 6 days and returns false, since now is not after that time. A
	 * call 7 days later returns true, and once Long.MAX_VALUE is stored it never returns true.
	 */
	final boolean shouldAskReview() {
		Date now = new Date();
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    long timeMS = sharedPref.getLong(reviewRequestTimeKey, 0);

        if (timeMS == 0) {
            Editor editor = sharedPref.edit();
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTime(now);
            calendar.add(Calendar.DAY_OF_YEAR, reviewDelayDays);
            editor.putLong(reviewRequestTimeKey, calendar.getTime().getTime());
            editor.commit();
            timeMS = calendar.getTime().getTime();
        }

        long nowMS = now.getTime();

        return nowMS > timeMS;
	}

	final void showReviewDialog( ) {
		// The shop name fills the message placeholder. Each of the three buttons writes
		// reviewRequestTimeKey, and back cannot close the dialog.
		String shopName = getApplicationContext().getString(ShoppingMall.getShop().getShopNameResId());
		DialogBuilder dialogBuilder = DialogBuilder.newBuilder(this);
		dialogBuilder.setTitleText(getApplicationContext().getString(R.string.exchange_unlocker_review_dialog_title));
		dialogBuilder.setMessageText(getApplicationContext().getString(R.string.exchange_unlocker_review_dialog_message, shopName));
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton(getApplicationContext().getString(R.string.exchange_unlocker_review_dialog_action_review), createReviewListener());
		dialogBuilder.setNeutralButton(getApplicationContext().getString(R.string.exchange_unlocker_review_dialog_action_not_now), createNotNowListener());
		dialogBuilder.setNegativeButton(getApplicationContext().getString(R.string.exchange_unlocker_review_dialog_action_never), createNeverListener());
		AlertDialog reviewDialog = dialogBuilder.create();
        reviewDialog.show();
	}

	/**
	 * Stores Long.MAX_VALUE so that shouldAskReview stays false, then opens the store page for the
	 * given package id in a new task from the application context.
	 */
	private OnClickListener createReviewListener( ) {
		return new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    Editor editor = sharedPref.edit();
            	editor.putLong(reviewRequestTimeKey, Long.MAX_VALUE);
        		editor.commit();
				
        		Uri uri = Uri.parse(ShoppingMall.getShop().getStoreUrl("pl.meldetro.securemailexchange.unlocker"));
        		Intent reviewIntent = new Intent(Intent.ACTION_VIEW, uri);
        		reviewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		dialogInterface.dismiss();
        		getApplicationContext().startActivity(reviewIntent);
			}
		};
	}

	/**
	 * Moves the next ask to 6 days after the moment of the click.
	 */
	private OnClickListener createNotNowListener( ) {
		return new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
	            Calendar calendar = GregorianCalendar.getInstance();
	            calendar.setTime(new Date());
	            calendar.add(Calendar.DAY_OF_YEAR, reviewDelayDays);
	            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    Editor editor = sharedPref.edit();
            	editor.putLong(reviewRequestTimeKey, calendar.getTime().getTime());
        		editor.commit();
        		dialogInterface.dismiss();
			}
		};
	}

	/**
	 * Has the same effect on shouldAskReview as the review button, but does not open the store.
	 */
	private OnClickListener createNeverListener( ) {
		return new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			    Editor editor = sharedPref.edit();
            	editor.putLong(reviewRequestTimeKey, Long.MAX_VALUE);
        		editor.commit();
        		dialogInterface.dismiss();
			}
		};
	}


	@Override
	protected void onStop() {
		// Paired with the migration task started in onStart, so a stopped activity shows no
		// migration prompt.
		if (migrationDialog != null) {
			migrationDialog.dismiss();
			migrationDialog = null;
		}
		super.onStop();
	}

	private String readChangelog() {
		String filename;
		try {
			String language = Locale.getDefault().getDisplayLanguage(
					Locale.getDefault());
			// The Polish changelog is chosen when the default locale names its own language
			// polski; every other language gets English.
			if (language.toLowerCase().equals("polski"))
				filename = "changelogs/pl.txt";
			else
				filename = "changelogs/eng.txt";
			InputStream inputStream = getAssets().open(filename);
			byte[] buf = new byte[inputStream.available()];
			inputStream.read(buf);
			inputStream.close();
			return new String(buf);
		} catch (IOException e) {
			// On IOException the error is logged and the changelog text is left empty.
			MLog.error(MLog.getTag(this), "IOException while getting changelogs: " + e.getMessage(), e);
			return "";
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only id 101 is built here; other ids go to the platform.
		switch (id) {
		case 101:
			dialog = DialogBuilder.newBuilder(this)
					.setTitleTextResource(R.string.application_whatsnew_title)
					.setMessageText(readChangelog())
					.setNeutralButton(android.R.string.ok, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Keys reach the main fragment only while it is a MessageListFragment that is still
		// attached; the event then goes to the platform as well.
		if (mainFragmentRef != null && mainFragmentRef.get() instanceof MessageListFragment && mainFragmentRef.get().isAdded()) {
			((MessageListFragment) mainFragmentRef.get()).handleKeyDown(keyCode, event);
		} else {
			MLog.error("MessageListActivity", "Unfortunatley mMainFragment was null so we can't dispatch onKeyDown event");
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if (mainFragmentRef != null && mainFragmentRef.get() instanceof MessageListFragment && mainFragmentRef.get().isAdded()) {
            ((MessageListFragment) mainFragmentRef.get()).handleKeyUp(keyCode, event);
        } else {
            MLog.error("MessageListActivity", "Unfortunatley mMainFragment was null so we can't dispatch onKeyDown event");
        }
        return super.onKeyUp(keyCode, event);
	}

	private int computeDrawerWidth() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Takes the screen width minus 32 dp of margins, or the full width when that result is
		// under 480 px, then caps it at 320 dp. Example: density 2 at 720 px gives 656, capped to
		// 640; density 1 at 480 px gives 448, so 480 is used, capped to 320.
		int margins = (int) (32 * metrics.density);
		
		int width = metrics.widthPixels - margins;
		if (width < 480) {
			width = metrics.widthPixels;
		} 
		
		int w320 = (int) (320 * metrics.density);
		if (w320 > width) {
			return width;
		} else {
			return w320;
		}
	}

	@Override
	public void onSearchChanged() {
		// Switches the main fragment to its progress overlay and sets the bar title to
		// "Loading..."; the flag makes repeated starts do nothing until refreshList runs.
		if (!loading.get()) {
			loading.set(true);
			MLog.info("FRAGMENTLOADING", "onStartCalled");
			getSupportActionBar().setTitle("Loading...");
			getSupportActionBar().setSubtitle(null);
			
			Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("messageListTag");
			if (currentFragment != null) {
				View view = currentFragment.getView();
				if (view != null) {
					hideView(findViewById(R.id.message_list_container));
					showView(view.findViewById(R.id.message_list_progress_overlay));
				}
			}
		}
	}

	@Override
	public void refreshList() {
		// Undoes the overlay and refreshes the bar, but only if a load was started.
		if (loading.get()) {
			loading.set(false);
			MLog.info("FRAGMENTLOADING", "onFinishCalled");
			Fragment currentFragment = getSupportFragmentManager().findFragmentByTag("messageListTag");
			if (currentFragment != null) {
				View view = currentFragment.getView();
				if (view != null) {
					hideView(view.findViewById(R.id.message_list_progress_overlay));
					showView(findViewById(R.id.message_list_container));
				}
			}
			refreshActionBar();
		}
	}

	private static void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	private static void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}
	

	@Override
	public MainActivityState getState() {
		return mainState;
	}

	/**
	 * The exactMatch flag makes updateFragments show NotesFragment. Unlike startSearch, this also
	 * switches an instance that is finishing.
	 */
	public static void openNotesView(Context context, Account account) {
		LocalSearch search = new LocalSearch();
		search.addAccount(account.getUuid());
		search.setExactMatch(true);

		if (context instanceof MessageListActivity) {
			((MessageListActivity) context).switchSearch(search);
		} else {
			startSearch(context, search);
		}
	}

	/**
	 * The needsRefresh flag makes updateFragments show TasksTabsFragment.
	 */
	public static void openTasksView(Context context, Account account) {
		LocalSearch search = new LocalSearch();
		search.addAccount(account.getUuid());
		search.setNeedsRefresh(true);
		
		if (context instanceof MessageListActivity) {
			((MessageListActivity) context).switchSearch(search);
		} else {
			startSearch(context, search);
		}
	}
}
