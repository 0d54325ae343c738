package com.melletix.k9.activity.messagelist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.ActivityListener;
import com.melletix.k9.activity.ChooseFolder;
import com.melletix.k9.activity.ExportAccountsSettingsActivity;
import com.melletix.k9.activity.FolderInfoHolder;
import com.melletix.k9.activity.FolderOperation;
import com.melletix.k9.activity.IEventProducer;
import com.melletix.k9.activity.MessageCompose;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.activity.MessageView;
import com.melletix.k9.activity.SortingController;
import com.melletix.k9.activity.messagelist.dialogs.MessageListDialogFragment;
import com.melletix.k9.activity.messagelist.events.AMessageEvent;
import com.melletix.k9.activity.messagelist.events.MessageAddedEvent;
import com.melletix.k9.activity.messagelist.events.MessageClosedEvent;
import com.melletix.k9.activity.messagelist.events.MessageOpenedEvent;
import com.melletix.k9.activity.messagelist.events.MessageRemovedEvent;
import com.melletix.k9.activity.messagelist.events.MessageUpdatedEvent;
import com.melletix.k9.activity.setup.AccountSettings;
import com.melletix.k9.activity.setup.FolderSettings;
import com.melletix.k9.activity.setup.Prefs;
import com.melletix.k9.activity.setup.SetupActivity;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.CommandManager;
import com.melletix.k9.controller.CommandManagerUtils;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.helper.MessageHelper;
import com.melletix.k9.helper.SettingsUtils;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;
import com.melletix.k9.mail.store.StorageManager;
import com.melletix.k9.search.AdvancedSearchActivity;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.service.MailService;
import com.melletix.k9.service.PollHelper;
import com.melletix.k9.view.NotificationPanel;
import com.melletix.k9.view.SortPanel;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import pl.meldetro.contrib.k9.activity.HelpPickerActivity;
import pl.meldetro.contrib.k9.mail.MailMessageCallback;
import pl.meldetro.securemail.DefaultNoLicenseHandler;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.ResourceNoPackageHandler;
import pl.meldetro.securemail.lic.MSMLicenseManagementActivity;
import pl.meldetro.securemail.utils.ContextMenuBuilder;
import pl.meldetro.securemail.utils.SpinnerInterpolator;
import pl.meldetro.securephone.lockscreen.LockscreenManager;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;

/**
 * Serves as the callbacks of the single folder-info loader (id 1), as the click and long-click
 * listener of the list rows, and as an event producer. Many fields are package-visible, and the
 * helper objects constructed with this fragment as their argument (adapter, handler, listeners)
 * receive the fragment itself.
 */
public class MessageListFragment extends SherlockFragment
        implements LoaderManager.LoaderCallbacks, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        IEventProducer {

    /**
     * Static, so one flag serves every instance. onFolderInfoLoaded checks it after reloading:
     * when it is set, every leaf view of the list is asked to lay out again and the flag is
     * cleared, so the relayout happens once for each time it is set.
     */
    public static boolean refreshOnLoad = false;

    /**
     * The search goes into the argument bundle under EXTRA_SEARCH, and the options menu is enabled
     * before the fragment is attached. The listener lands in a static field, so the latest call
     * replaces it for every instance; the lockscreen menu item later calls finishOnLock on it.
     * initState takes the search from the host's shared state, not from this bundle.
     */
    public static MessageListFragment newInstance(LocalSearch search, LockScreenListener listener) {
        MessageListFragment fragment = new MessageListFragment();

        Bundle args = new Bundle();
        args.putParcelable(EXTRA_SEARCH, search);
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(true);
        MLog.debug(MLog.getTag(fragment), "newInstance() " + fragment);
        lockScreenListener = listener;
        return fragment;
    }

    /**
     * Returns the adapter's own list, so it is valid only after setupAdapter has run.
     * onEventMainThread uses it to open the first holder when a new message arrives.
     */
    public List<MessageInfoHolder> getMessageHolders() {
        return adapter.getMessages();
    }

    /**
     * A zero-length array handed to toArray, which then allocates a new IMessage array of the
     * list's exact size.
     */
    private final static IMessage[] EMPTY_MESSAGES = new IMessage[]{};

    /**
     * Key of the LocalSearch in the argument bundle; openSearchDialog reuses it for the bundle it
     * hands to the platform search.
     */
    private final static String EXTRA_SEARCH = "search";

    /**
     * Hour and minute on a 24-hour clock, used by updateSyncStatus for the next poll time, e.g.
     * 21:05.
     */
    @SuppressLint("SimpleDateFormat")
    private final static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    PullToRefreshListView pullToRefreshList;

    /**
     * The ListView wrapped by pullToRefreshList. Item clicks, long clicks, the context menu, the
     * footer and the adapter are all attached to this inner view.
     */
    ListView listView;

    private SortPanel sortPanel;

    /**
     * Built in setupAdapter. With undo enabled the list view holds undoAdapter, which wraps this
     * adapter, and data changes are still reported through this object.
     */
    MessageListFragment$MessageListAdapter adapter;

    /**
     * Set only by onFolderInfoLoaded from the loader's result; a null result leaves the earlier
     * value in place. Menu, footer and notification logic compare its name with the account's
     * special folder names.
     */
    FolderInfoHolder folderInfo;

    /**
     * Copied from activityState in initState. Remote searches, the menu's match-all checks and the
     * footer's local-only check all read it.
     */
    LocalSearch search = null;

    /**
     * Taken from the host's state. It selects the pull-to-refresh mode and the first load in
     * reloadMessages, the footer behaviour, whether delete checks capabilities, and which menu
     * items show.
     */
    MainActivityMode mode;
    /**
     * One controller per account in scope, each with activityListener added in initState.
     * reloadMessages splits the search load across them, refreshNotifications registers an
     * accounts listener on each, and onDestroyView removes activityListener from each.
     */
    List<MessagingController> controllers;

    /**
     * Kind of dialog the next onCreateContextMenu should build: 0 settings, 1 sort, -1 none;
     * updateBatchSelection stores 2 while messages are selected. onCreateContextMenu resets it to
     * -1 after showing its dialog.
     */
    private int pendingMenuType = -1;
    /**
     * Kind of the dialog currently on screen, so handleMenuChoice applies the sort ids only when
     * the sort dialog (1) was shown; it goes back to -1 after each choice.
     */
    private int shownMenuType = -1;
    /**
     * Passed to every context-menu click listener created in onCreateContextMenu.
     */
    private int menuOffset = 0;


    /**
     * Unread-first ordering, loaded from SettingsUtils in onResume and written back by
     * setUnreadFirst. It is handed as the last argument to listLocalMessages and
     * searchLocalMessages.
     */
    boolean sortUnreadFirst;

    /**
     * Menu items captured in onCreateOptionsMenu; they stay null until the options menu has been
     * created.
     */
    private MenuItem unreadFirstItem;
    private MenuItem syncMenuItem;

    /**
     * Null until reloadMessages first reads the connectivity state. searchRemote reads it again
     * before unboxing it.
     */
    private Boolean networkConnected;
    /**
     * Set once onCreateOptionsMenu has built the action-bar progress view. setRefreshing touches
     * that view and checkMailItem only when this is true.
     */
    private boolean menuCreated;

    /**
     * The host's shared state, obtained through IFragmentInteraction in initState. openMessage
     * stores the opened message's reference here and a MessageClosedEvent clears it; the folder
     * loader is built from it as well.
     */
    MainActivityState activityState;

    /** Active ActionMode for batch selection of messages. */
    ActionMode batchActionMode;

    /**
     * The account to load messages of. If {@code null}, then load messages from all accounts.
     */
    Account account;

    /**
     * The folder name to load messages of. If both {@link #account} and
     * {@code folderName} are specified, only load messages from that folder in the given account.
     */
    String folderName;

    /**
     * Cleared whenever reloadMessages starts a local list or search.
     */
    boolean searchPending = false;

    /**
     * The dialog built and shown by onCreateContextMenu in place of a platform context menu.
     */
    AlertDialog contextMenuDialog;
    /**
     * Label used in the mark-all-as-read dialog while folderInfo is still null.
     */
    private String defaultFolderLabel;

    /**
     * Holders waiting for a user answer: set by startFolderChooser before the folder picker
     * starts, or by markMessagesAsSpam before the confirmation dialog. onActivityResult and the
     * spam dialog's submit take them and set the field to null.
     */
    List<MessageInfoHolder> pendingMessages;

    /**
     * Request codes for the folder picker; onActivityResult uses them to choose between a move and
     * a copy of pendingMessages to the picked folder.
     */
    private static final int REQUEST_CODE_MOVE_SINGLE_CHOOSE_FOLDER = 1;
    private static final int REQUEST_CODE_COPY_SINGLE_CHOOSE_FOLDER = 2;

    /**
     * Bound to the current activity and resumed in onResume, paused in onPause; onDestroyView
     * drops its queued messages and unbinds the activity. checkMailForAccount and the forced
     * update use it to switch progress on.
     */
    MessageListFragment$MessageListHandler handler = new MessageListFragment$MessageListHandler(this);

    /**
     * Obtained in onCreate; reloadMessages asks it to refresh when the adapter already holds
     * messages.
     */
    MessageHelper messageHelper;
    /**
     * Number of holders whose checked flag is set. setAllSelected recounts it and
     * setMessagesSelected adjusts it by one per changed holder; updateBatchSelection clamps a
     * negative value to 0. While it is above 0, a tap on a row doesn't open the message.
     */
    int selectedCount = 0;
    /**
     * Search results not yet loaded into the list. A footer tap in a search mode loads them in
     * slices of the account's poll limit, keeps the rest here, and sets this to null once the last
     * slice is taken.
     */
    public List<IMessage> remainingSearchResults;

    /**
     * Written by saveListPosition with the selected row under the key listPosition.
     */
    private Bundle listState = null;

    /**
     * Last state passed to setRefreshing; onCreateOptionsMenu reads it to start or stop the
     * spinner on a freshly built progress view.
     */
    boolean refreshing;

    /**
     * The load-more row, created at most once by createFooterView with a FooterViewHolder as its
     * tag; null until reloadMessages adds it for a non-EAS account in folder mode.
     */
    View footerView;

    /**
     * The undo setting in force when setupAdapter built the list adapter. onResume compares it
     * with the current setting and restarts the host when they differ, as the adapter wrapping is
     * chosen only at setup.
     */
    private boolean undoEnabled;

    /**
     * Static: set by newInstance and shared by all instances.
     */
    private static LockScreenListener lockScreenListener;

    /**
     * The check-mail menu item. Its action view is replaced by progressActionView, and a tap on
     * that view disables the item until setRefreshing(false) enables it again one second later.
     */
    MenuItem checkMailItem;

    /**
     * Spinner image inside progressActionView; setRefreshing and onCreateOptionsMenu start or
     * clear the spinner animation on it.
     */
    ImageView actionBarProgress;

    LinearLayout progressActionView;

    private Animation spinnerAnimation;

    private Animation progressAnimation;

    /**
     * Inflater from onCreateView, kept for createFooterView.
     */
    LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messageHelper = MessageHelper.getInstance(getActivity());

        MLog.debug(MLog.getTag(this), "MessageListFragment onCreate " + this);
    }

    @Override
    public void onResume() {
        // Measures the method's duration, which is logged under the BENCH tag at the end.
        long start = System.currentTimeMillis();
        super.onResume();

        // When the account's uuid is no longer in Preferences, the method returns before the
        // handler is resumed and before any view is updated.
        if (account != null && Preferences.getInstance(getActivity()).getAccount(account.getUuid()) == null) {
            // This account has been deleted
            return;
        }
        // The adapter was wrapped, or not, for the undo setting read in setupAdapter. If the
        // setting has changed since, the host is finished and a default list is started, so a new
        // fragment builds the matching adapter.
        if (undoEnabled != K9.isUndoEnabled() && isAdded() && getActivity() != null) {
            getActivity().finish();
            MessageListActivity.startDefault(getActivity());
            return;
        }

        // The activity is bound first and the handler resumed second; onPause pauses it and
        // onDestroyView unbinds it again.
        handler.setActivity(getActivity());
        handler.resume();

        ExchangeTrialHandler trialHandler = ExchangeTrialHandler.getInstance();
        // For an EAS account that is neither unlocked nor in trial, the unlock dialog is shown; in
        // every other case any such dialog is dismissed.
        if (account != null && account.supportsEas() && !trialHandler.isExchangeUnlocked() && !trialHandler.isTrialActive()) {
            trialHandler.showUnlockerDialog(getSherlockActivity(), account, true);
        } else {
            trialHandler.dismissUnlockerDialog(getSherlockActivity());
        }

        boolean isPrimary = Preferences.getInstance(getActivity()).isPrimary();
        // The countdown bar shows while the trial runs without an unlock, either for a combined
        // view when the preferences report primary, or for an EAS account. For example, with 5
        // remaining days the bar text is trial_bar_text formatted with 5, and a tap on the bar
        // opens license management.
        if (((account == null && isPrimary) || (account != null && account.supportsEas())) && !trialHandler.isExchangeUnlocked() && trialHandler.isTrialActive()) {
            View trialCountdownBar = getView().findViewById(R.id.exchange_trial_bar);
            trialCountdownBar.setVisibility(View.VISIBLE);
            trialCountdownBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MSMLicenseManagementActivity.start(getActivity());
                }
            });
            TextView daysLeftTv = (TextView) getView().findViewById(R.id.trialCounterTv);
            daysLeftTv.setText(String.format(getString(R.string.trial_bar_text), trialHandler.getRemainingTrialDays()));
        } else {
            getView().findViewById(R.id.exchange_trial_bar).setVisibility(View.GONE);
        }

        // setUnreadFirst with false only stores the value again; it doesn't reload the list.
        sortUnreadFirst = SettingsUtils.isUnreadFirst(K9.app);
        setUnreadFirst(sortUnreadFirst, false);
        // A lock set meanwhile shows the Lockscreen item.
        updateOptionsMenu();

        MLog.debug("BENCH", "MessageListFragment onResume " + (System.currentTimeMillis() - start));
    }

    /**
     * Reapplies the list configuration and starts loading. onFolderInfoLoaded calls it after the
     * loader delivers, and setUnreadFirst calls it after a sort change. A new load starts only
     * when the adapter is empty; otherwise messageHelper is asked to refresh. activityListener
     * receives the results of every controller call made here.
     */
    void reloadMessages() {
        // Removed again in onPause.
        StorageManager.getInstance(K9.app).addListener(storageListener);

        // Show footer for non eas accounts.
        if (account != null && !account.supportsEas() && activityState.getMode() == MainActivityMode.FOLDER && footerView == null) {
            // createFooterView stores the new view in footerView, so the null check above adds the
            // footer at most once per fragment although this method runs many times.
            listView.addFooterView(createFooterView(listView));
        }
        // Unsaved account changes make the adapter rebuild its list before the view is notified.
        if (account != null && account.hasUnsavedChanges()) {
            adapter.notifyListChanged();
            adapter.notifyDataSetChanged();
        }
        // Folder and unified-inbox views get pull-down refresh with their own listener; calendar,
        // tasks, contacts, notes and any other mode have it turned off.
        switch (mode) {
            case FOLDER:
                pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                pullToRefreshList.setOnRefreshListener(new MessageListFragment$2(this));
                break;
            case UNIFIED_INBOX:
                pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
                pullToRefreshList.setOnRefreshListener(new MessageListFragment$3(this));
                break;
            case CALENDAR:
            case TASKS:
            case CONTACTS:
            case NOTES:
                pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
                break;
            default:
                pullToRefreshList.setMode(PullToRefreshBase.Mode.DISABLED);
                break;
        }
        if (account != null) {
            // Pending commands of the current account are processed before any load is started.
            K9.app.getCommandManager(account.getUuid()).processPendingCommands(account);
        }
        // An empty adapter means a first load. Folder mode lists up to 60 local messages of
        // folderName, or nothing while folderName is still null; the calendar, tasks, contacts and
        // notes modes load nothing here. Other modes split 40 across the controllers with integer
        // division: 3 controllers get 13 each, and 41 or more would each get 0. With no
        // controllers the loop doesn't run.
        if (adapter.isEmpty()) {
            switch (mode) {
                case FOLDER:
                    if (folderName != null) {
                        searchPending = false;
                        K9.app.getController(account).listLocalMessages(folderName, activityListener, 60, -1, sortUnreadFirst);
                    }
                    break;
                case CALENDAR:
                    break;
                case TASKS:
                    break;
                case CONTACTS:
                    break;
                case NOTES:
                    break;
                default:
                    searchPending = false;
                    for (MessagingController controller : controllers) {
                        controller.searchLocalMessages(search, activityListener, 40 / controllers.size(), -1, sortUnreadFirst);
                    }
                    break;
            }
        } else {
            // With messages already present, the helper's refresh takes the place of a new load.
            messageHelper.refresh();
        }
        if (account != null && folderName != null) {
            // Opening the folder happens whether or not a load was started above.
            K9.app.getController(account).openFolder(folderName, activityListener);
        }
        updateWindowProgress();
        updateBatchSelection();
        updateFooterView();
        // Here the connectivity state is read only the first time. searchRemote reads it again.
        if (networkConnected == null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) K9.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            // Only a CONNECTED state counts as online; no active network, or any other state,
            // stores false.
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                networkConnected = true;
            } else {
                networkConnected = false;
            }
        }
        // The list, its rows and the adapter are all asked to redraw, so any change made above
        // becomes visible.
        listView.invalidate();
        listView.invalidateViews();
        adapter.notifyDataSetChanged();
    }

    @SuppressLint("NewApi")
    private void updateOptionsMenu() {
        // invalidateOptionsMenu exists on Activity from API 11, hence the check for above 10; on
        // older platforms the menu is prepared again each time it opens.
        if (Build.VERSION.SDK_INT > 10) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 126 is handled before the result check, so it applies for any result code: when
        // the current folder is the account's drafts folder, that folder's list is started again.
        if (requestCode == 126) {
            if (!TextUtils.isEmpty(folderName) && account != null && folderName.equals(account.getDraftsFolderName())) {
                MessageListActivity.startFolder(getActivity(), account, folderName);
            }
        }

        // Every other request needs RESULT_OK; a cancelled picker leaves pendingMessages as it
        // was.
        if (resultCode != android.app.Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_MOVE_SINGLE_CHOOSE_FOLDER:
            case REQUEST_CODE_COPY_SINGLE_CHOOSE_FOLDER:
                if (data != null) {
                    String newFolder = data.getStringExtra("com.melletix.k9.ChooseFolder_newfolder");
                    // Both the picked folder and the waiting holders must exist. The field is
                    // cleared before use, so a later result can't act on the same holders. The
                    // holders passed checkCanRunOperation, which rejects an empty list, so get(0)
                    // finds an element.
                    if (newFolder != null && pendingMessages != null) {
                        List<MessageInfoHolder> messages = pendingMessages;
                        pendingMessages = null;
                        // The chosen folder is kept as the account's last selected folder.
                        // startFolderChooser passes it back as the preselected folder next time.
                        messages.get(0).message.getFolder().getAccount()
                                .setLastSelectedFolder(newFolder);
                        // The request code that started the picker decides between move and copy.
                        switch (requestCode) {
                            case REQUEST_CODE_MOVE_SINGLE_CHOOSE_FOLDER:
                                moveToFolder(messages, newFolder);
                                break;
                            case REQUEST_CODE_COPY_SINGLE_CHOOSE_FOLDER:
                                copyToFolder(messages, newFolder);
                                break;
                            default:
                                break;
                        }
                    }
                }
        }
    }

    /**
     * Builds the menu and replaces the check-mail item's view with a custom progress view. A tap
     * on that view disables the item, clears the search text, restricts the search to folderName
     * and starts a remote search; a long tap runs longClickListener. The unread-first and sync
     * items are set from the current settings.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MLog.error(MLog.getTag(this), Thread.currentThread().getStackTrace()[2].getMethodName());
        inflater.inflate(R.menu.message_list_option, menu);
        checkMailItem = menu.findItem(R.id.check_mail);
        progressActionView = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pb_actionbar, null);
        if (progressActionView != null) {
            progressActionView.setOnLongClickListener(longClickListener);
            progressActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The action view is detached and the item disabled for the duration of the
                    // search; setRefreshing puts the view back and enables the item one second
                    // after the refresh ends.
                    checkMailItem.setActionView(null);
                    checkMailItem.setEnabled(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        getActivity().invalidateOptionsMenu();
                    }
                    search.setMessage("");
                    search.addAllowedFolder(folderName);
                    searchRemote();
                }
            });
            actionBarProgress = (ImageView) progressActionView.findViewById(R.id.actionbar_pb);
            if (actionBarProgress != null) {
                // The menu can be rebuilt while a refresh runs, so the spinner follows the stored
                // refreshing flag.
                if (refreshing) {
                    actionBarProgress.startAnimation(getSpinnerAnimation());
                } else {
                    actionBarProgress.clearAnimation();
                }
            }
            if (checkMailItem != null) {
                checkMailItem.setActionView(progressActionView);
            }
        }
        // From here on setRefreshing may use progressActionView and checkMailItem.
        menuCreated = true;
        unreadFirstItem = menu.findItem(R.id.set_unread_first);
        unreadFirstItem.setChecked(sortUnreadFirst);
        syncMenuItem = menu.findItem(R.id.switch_synchro);
        updateSyncMenuItem(syncMenuItem);
    }

    /**
     * Stores the choice and, when asked, re-sorts what the adapter holds and then reloads. Since
     * reloadMessages starts a new load only for an empty adapter, a filled list is refreshed
     * through messageHelper instead.
     */
    private void setUnreadFirst(boolean set, boolean needRefresh) {
        sortUnreadFirst = set;
        SettingsUtils.setUnreadFirst(K9.app, sortUnreadFirst);
        if (needRefresh) {
            adapter.refreshDataOnUi();
            adapter.notifyDataSetChanged();
            reloadMessages();
        }
    }

    /**
     * From Gingerbread on, the item has a fixed title and a check mark for the sync state; on
     * older versions the state is written into the title, e.g. global_sync_label formatted with
     * the global_sync_on text.
     */
    private void updateSyncMenuItem(MenuItem item) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            item.setTitle(getString(R.string.global_sync_label_ics));
            item.setChecked(SettingsUtils.isSyncEnabled(K9.app));
        } else {
            item.setTitle(String.format(
                    getString(R.string.global_sync_label),
                    SettingsUtils.isSyncEnabled(K9.app) ?
                            getString(R.string.global_sync_on) :
                            getString(R.string.global_sync_off)));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's root is inflated without a parent; the inflater is kept for the footer.
        layoutInflater = inflater;
        return inflater.inflate(R.layout.message_list_fragment, null);
    }

    /**
     * Writes the last-updated label of the pull-to-refresh header; without an account nothing
     * happens. A check interval of -2 with sync not disabled shows the on text. Otherwise the next
     * poll time comes from PollHelper for this account, falling back to the MailService-wide time,
     * and -1 means there is no time. Example: a next poll at 10:30 seen at 10:00 gives 10:30 and
     * 30min in the soon text.
     */
    void updateSyncStatus() {
        if (account != null) {
            Long currentTime;
            String message = null;
            if (account.getCheckIntervalMinutes() == -2 && !MailService.isSyncDisabled()) {
                message = getString(R.string.message_list_sync_status_on);
            } else {
                currentTime = PollHelper.getInstance().getPollTime(account);
                if (currentTime == null) {
                    currentTime = MailService.getNextPollTime();
                }
                if (currentTime != -1L) {
                    Date d = new Date(currentTime);
                    String time = TIME_FORMAT.format(d);
                    String remaining = formatRemaining(d.getTime() - System.currentTimeMillis());
                    message = getString(R.string.message_list_sync_status_soon, time, remaining);
                } else if (MailService.isSyncDisabled()) {
                    message = getString(R.string.message_list_sync_status_off);
                }
            }
            pullToRefreshList.getLoadingLayoutProxy().setLastUpdatedLabel(message);
        }
    }

    /**
     * Turns milliseconds into one coarse unit with rounding. 6,600,000 ms is 6600 s: hours 1 and
     * minutes 50, which is over 45, so 2h; exactly 1h45 stays 1h. 2,800,000 ms is 2800 s: hours 0,
     * minutes 46 and seconds 40, which is over 30, so 47min. 20,000 ms gives 20sec. A past time
     * gives a negative count, e.g. -5000 ms gives -5sec.
     */
    @SuppressLint("DefaultLocale")
    private String formatRemaining(long remaining) {
        int seconds = (int) (remaining / 1000) % 60;
        int minutes = (int) (remaining / 1000) / 60 % 60;
        int hours = (int) (remaining / 1000) / 3600;
        String result;
        if (hours > 0) {
            if (minutes > 45) {
                hours += 1;
            }
            result = hours + "h";
        } else if (minutes > 0) {
            if (seconds > 30) {
                minutes += 1;
            }
            result = minutes + "min";
        } else {
            result = seconds + "sec";
        }
        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initViews runs first because setupAdapter attaches the adapter to its list view and sort
        // panel, and initState before setupAdapter because setupAdapter reads mode. A saved-state
        // bundle wins over the arguments.
        initViews(view);
        initState(savedInstanceState == null ? getArguments() : savedInstanceState);
        setupAdapter(savedInstanceState == null ? getArguments() : savedInstanceState, true);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only a MessageListActivity host is told that the search changed, though the call goes
     * through IFragmentInteraction. The list view then gets its listeners and is registered for
     * context menus, which lets openContextMenu on it reach onCreateContextMenu.
     */
    private void initViews(View view) {
        Activity activity = getActivity();
        if (activity != null && activity instanceof MessageListActivity) {
            ((IFragmentInteraction) getActivity()).onSearchChanged();
        }

        pullToRefreshList = (PullToRefreshListView) view.findViewById(R.id.message_list);
        pullToRefreshList.setOnLastItemVisibleListener(new MessageListFragment$5(this));
        pullToRefreshList.setOnPullEventListener(new MessageListFragment$6(this));
        listView = pullToRefreshList.getRefreshableView();
        listView.setLongClickable(true);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setScrollingCacheEnabled(false);
        listView.setAnimationCacheEnabled(false);
        registerForContextMenu(listView);
        sortPanel = (SortPanel) view.findViewById(R.id.message_list_sort_panel);
    }

    @Override
    public Loader<FolderInfoHolder> onCreateLoader(int id, Bundle args) {
        return new MessageListFragment$FolderInfoHolderLoader(getActivity(), activityState);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onFolderInfoLoaded((Loader<FolderInfoHolder>) loader, (FolderInfoHolder) data);
    }

    /**
     * Runs on each delivery from loader 1. An exception from reloadMessages is logged and not
     * rethrown, so notifications and the menu are still updated.
     */
    public void onFolderInfoLoaded(Loader<FolderInfoHolder> loader, FolderInfoHolder folder) {
        if (folder != null) {
            this.folderInfo = folder;
            this.folderName = this.folderInfo.name;
        }
        try {
            reloadMessages();
        } catch (Exception e) {
            MLog.error("MessageListFragment", e.getMessage(), e);
        }
        if (refreshOnLoad) {
            relayoutListChildren();
            refreshOnLoad = false;
        }
        refreshNotifications();
        updateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        //nothing
    }

    /**
     * Both arguments are ignored; only the footer text and visibility are recomputed.
     */
    public void onFolderStatusChanged(String uuid, boolean flowMode) {
        updateFooterView();
    }

    public void onRefreshStateChanged(boolean isRefreshing) {
        setRefreshing(isRefreshing);
    }

    /**
     * Records the state and updates two spinners: the action-bar one, once the menu exists, and
     * the list's progress bar.
     */
    public void setRefreshing(boolean isRefreshing) {
        this.refreshing = isRefreshing;
        if (menuCreated) {
            if (isRefreshing) {
                actionBarProgress.startAnimation(getSpinnerAnimation());
            } else {
                // The check-mail item is re-enabled one second after the refresh ends, unless the
                // list has been left by then.
                progressActionView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkMailItem.setEnabled(true);
                        // invalidateOptionsMenu leads to onCreateOptionsMenu, which sees
                        // refreshing as false and clears the spinner animation there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && getActivity() != null) {
                            getActivity().invalidateOptionsMenu();
                        }
                    }
                }, 1000);
            }
            // The tap and long-tap handlers detach this view from the item, so it is attached
            // again on every state change.
            checkMailItem.setActionView(progressActionView);

        }
        // The footer's bar uses the id message_list_progress, so this lookup inside the list finds
        // it once the footer is added; without a footer nothing changes here.
        ProgressBar progressBar = (ProgressBar) listView.findViewById(R.id.message_list_progress);
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            if (isRefreshing) {
                progressBar.startAnimation(getProgressAnimation());
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.clearAnimation();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Recomputes the footer's text and visibility for the current mode. It needs a footer and an
     * attached fragment, as the texts come from resources.
     */
    private void updateFooterView() {
        if (footerView != null) {
            MessageListFragment$FooterViewHolder holder = (MessageListFragment$FooterViewHolder) footerView.getTag();
            if (isAdded()) {
                switch (mode) {
                    case FOLDER: {
                        if (folderInfo != null) {
                            if (!folderInfo.loadingFailed) {
                                // A display count of 0 gives the plain load-more text; 25 gives
                                // load_more_messages_fmt formatted with 25. Without folderInfo the
                                // footer is left as it was.
                                if (account.getDisplayCount() == 0) {
                                    holder.footerText.setText(getString(R.string.message_list_load_more_messages_action));
                                } else {
                                    holder.footerText.setText(String.format(getString(R.string.load_more_messages_fmt), account.getDisplayCount()));
                                }
                            } else {
                                holder.footerText.setText(getString(R.string.status_loading_more_failed));
                            }
                            footerView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case ALL_MESSAGES:
                    case UNIFIED_INBOX: {
                        footerView.setVisibility(View.GONE);
                        break;
                    }
                    case ACCOUNT_UNREAD:
                    case ACCOUNT_FLAGGED:
                    // Search-like modes offer a further search only while the search is
                    // local-only.
                    case SEARCH: {
                        holder.footerText.setText(getString(R.string.search_more_messages_fmt));
                        footerView.setVisibility(search.getLocalOnly() ? View.VISIBLE : View.GONE);
                        break;
                    }
                    default:
                        break;
                }
                // Runs after the switch, so for an EAS account the footer and its progress bar are
                // hidden in every mode.
                if (account != null && account.supportsEas()) {
                    holder.progressBar.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void finishBatchActionMode() {
        // Does nothing when no batch mode is active.
        if (batchActionMode != null) {
            batchActionMode.finish();
        }
    }

    /**
     * Starts the batch mode once and afterwards only invalidates it, so its menu is prepared again
     * for the new selection. The title is the plural string for selectedCount, e.g. 3 picks the
     * form for three messages.
     */
    private void startBatchActionMode() {
        if (batchActionMode == null) {
            batchActionMode = getSherlockActivity().startActionMode(new MessageListFragment$BatchOptionsActionModeCallback(this));
        } else {
            batchActionMode.invalidate();
        }
        batchActionMode.setTitle(getResources().getQuantityString(R.plurals.message_list_selected_x_messages, selectedCount, selectedCount));
    }

    /**
     * Keeps the batch mode in step with selectedCount. With nothing selected, the pending menu
     * type is cleared and the mode finished. Otherwise the adapter's pending-update flag is set
     * exactly when no checked holder is unread, and the mode is started or refreshed.
     */
    void updateBatchSelection() {
        if (selectedCount < 0) {
            selectedCount = 0;
        }
        if (selectedCount == 0) {
            pendingMenuType = -1;
            finishBatchActionMode();
        } else {
            adapter.setPendingUpdate(!hasMessageInState(false));
            pendingMenuType = 2;
            startBatchActionMode();
        }
    }

    /**
     * Looks only at checked holders. With true, the result is true when some checked holder is
     * unflagged. With false, it is true when some checked holder is unread.
     */
    boolean hasMessageInState(boolean checkFlagged) {
        for (MessageInfoHolder mh : adapter.getMessages()) {
            if (!mh.checked) {
                continue;
            }
            if (checkFlagged) {
                if (!mh.flagged) {
                    return true;
                }
            } else if (!mh.read) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets every holder's checked flag and recounts from zero, so selecting all of 12 holders
     * gives 12 and deselecting gives 0, which ends batch mode. The list's leaf views are then
     * asked to lay out again.
     */
    void setAllSelected(boolean isSelected) {
        selectedCount = 0;
        for (MessageInfoHolder messageHolder : adapter.getMessages()) {
            messageHolder.checked = isSelected;
            selectedCount += (isSelected ? 1 : 0);
        }
        adapter.notifyDataSetChanged();
        updateBatchSelection();
        relayoutListChildren();
    }

    /**
     * Only holders whose flag actually changes move the count, so selecting two holders of which
     * one is already checked adds one. The adapter redraws before batch mode is updated.
     */
    void setMessagesSelected(List<MessageInfoHolder> messages, boolean isSelected) {
        for (MessageInfoHolder messageInfoHolder : messages) {
            if (messageInfoHolder.checked != isSelected) {
                messageInfoHolder.checked = isSelected;
                selectedCount += (isSelected ? 1 : -1);
            }
        }
        adapter.notifyDataSetChanged();
        updateBatchSelection();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer's list item is null, so the instanceof test skips it. Returning true consumes
        // the long press, so no click follows.
        MessageInfoHolder messageHolder = (MessageInfoHolder) parent.getItemAtPosition(position);
        if (messageHolder instanceof MessageInfoHolder) {
            setMessagesSelected(Collections.singletonList(messageHolder), !messageHolder.checked);
        }

        return true;
    }

    /**
     * A footer tap loads more according to the mode; a row tap opens the message unless a
     * selection is active.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (view == footerView) {
            switch (mode) {
                case FOLDER: {
                    // Folder mode asks the account's controller for more messages of the folder,
                    // named by its remote name.
                    K9.app.getController(account).loadMoreMessages(folderInfo.folder.getRemoteName(), activityListener);
                    break;
                }
                case ALL_MESSAGES:
                case UNIFIED_INBOX: {
                    footerView.setVisibility(View.GONE);
                    break;
                }
                case ACCOUNT_UNREAD:
                case ACCOUNT_FLAGGED:
                case SEARCH: {
                    // Remaining results load in slices of the account's poll limit. With 120
                    // remaining and a limit of 50, a tap loads 50 and keeps 70; the next keeps 20;
                    // the third loads those 20 and sets the field to null. A limit of 0 or less
                    // loads everything at once. Without remaining results, account or folderInfo,
                    // a new remote search starts instead.
                    if (remainingSearchResults != null && remainingSearchResults.size() > 0 && account != null && folderInfo != null) {
                        int remainsMessages = remainingSearchResults.size();
                        int searchLimit = account.getPollLimit();
                        List<IMessage> messages = remainingSearchResults;
                        if (searchLimit > 0 && remainsMessages > searchLimit) {
                            messages = messages.subList(0, searchLimit);
                            // subList returns a view of the earlier list, so the kept tail still
                            // refers to the original results.
                            remainingSearchResults = remainingSearchResults.subList(searchLimit, remainingSearchResults.size());
                        } else {
                            remainingSearchResults = null;
                        }
                        K9.app.getController(account).loadSearchResults(folderInfo.name, messages, activityListener);
                    } else {
                        searchRemote();
                    }
                    updateFooterView();
                    break;
                }
                default: {
                    footerView.setVisibility(View.GONE);
                    break;
                }
            }
        } else {
            MessageInfoHolder holder = (MessageInfoHolder) adapterView.getItemAtPosition(position);
            if (holder != null && selectedCount <= 0) {
                openMessage(holder);
            }
        }
    }

    /**
     * The row's star: flags an unflagged message and unflags a flagged one.
     */
    void toggleFlagged(MessageInfoHolder holder) {
        setMessagesFlag(wrapInList(holder), Flag.FLAGGED, !holder.flagged);
    }

    /**
     * Changes the holders' read or flagged state at once so the rows show it, then applies the
     * flag to the stored messages in a background task. Only SEEN and FLAGGED are mirrored in the
     * holders; other flags change only the messages. An empty list does nothing.
     */
    void setMessagesFlag(final List<MessageInfoHolder> holders, final Flag flag, final boolean newStatus) {
        if (!holders.isEmpty()) {
            IMessage[] messages = new IMessage[holders.size()];
            int i = 0;
            for (MessageInfoHolder holder : holders) {
                messages[i] = holder.message;
                if (flag == Flag.SEEN) {
                    holder.read = newStatus;
                } else if (flag == Flag.FLAGGED) {
                    holder.flagged = newStatus;
                }
                i++;
            }
            new SetFlagsTask(holders, flag, newStatus).execute();
            logFlagOperation(holders.size(), flag.name(), newStatus);
        }
    }

    /**
     * Background work for setMessagesFlag. Messages are grouped by account uuid, so each account's
     * controller receives one setFlag call for all of its messages. Messages whose folder has no
     * account or no uuid are left out.
     */
    class SetFlagsTask extends AsyncTask<Void, Void, Void> {

        private List<MessageInfoHolder> holders;
        private Flag flag;
        private boolean newStatus;

        SetFlagsTask(List<MessageInfoHolder> holders, Flag flag, boolean newStatus) {
            this.holders = holders;
            this.flag = flag;
            this.newStatus = newStatus;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Map<String, List<IMessage>> byAccount = new HashMap<String, List<IMessage>>();
            for (MessageInfoHolder holder : holders) {
                IMessage message = holder.message;
                if (message.getFolder().getAccount() != null && message.getFolder().getAccount().getUuid() != null) {
                    String key = message.getFolder().getAccount().getUuid();
                    List<IMessage> messages = byAccount.get(key);
                    if (messages == null) {
                        messages = new ArrayList<IMessage>();
                        byAccount.put(key, messages);
                    }
                    messages.add(message);
                }
            }

            for (Map.Entry<String, List<IMessage>> entry : byAccount.entrySet()) {
                List<IMessage> messages = entry.getValue();
                // The account is looked up again by uuid through Preferences rather than taken
                // from the message.
                Account account = Preferences.getInstance(K9.app).getAccount(entry.getKey());
                K9.app.getController(account).setFlag(messages.toArray(EMPTY_MESSAGES), flag, newStatus, null);
            }
            return null;
        }
    }

    private void logFlagOperation(int holdersCount, String flag, Boolean state) {
    }

    private void logOperation(int holdersCount, String operation) {
        logFlagOperation(holdersCount, operation, null);
    }

    /**
     * Validates the holders, then asks the user for a target folder; the move itself runs from
     * onActivityResult. toast decides only whether the unsynced-message warning is shown. The
     * picker opens on the first holder's folder.
     */
    void moveMessages(final List<MessageInfoHolder> holders, final boolean toast) {
        if (!checkCanRunOperation(holders, FolderOperation.MOVE, toast)) {
            return;
        }
        logOperation(holders.size(), "move");
        Folder currentFolder = holders.size() > 0 ? holders.get(0).message.getFolder() : folderInfo != null ? folderInfo.folder : null;
        startFolderChooser(REQUEST_CODE_MOVE_SINGLE_CHOOSE_FOLDER, currentFolder, holders);
    }

    void copyMessages(final List<MessageInfoHolder> holders) {
        // Copying is refused outright for an EAS account, whether the fragment's own account or
        // the first message's. The other checks match moveMessages, with the warning toast
        // enabled.
        if ((account != null && account.supportsEas()) || (holders.size() > 0 && holders.get(0).message.getFolder().getAccount().supportsEas())) {
            return;
        }
        if (!checkCanRunOperation(holders, FolderOperation.COPY, true)) {
            return;
        }
        logOperation(holders.size(), "copy");
        Folder currentFolder = holders.size() > 0 ? holders.get(0).message.getFolder() : folderInfo != null ? folderInfo.folder : null;
        startFolderChooser(REQUEST_CODE_COPY_SINGLE_CHOOSE_FOLDER, currentFolder, holders);
    }

    /**
     * Passes the account uuid, the current folder only when one message is involved, and the
     * account's last chosen folder for preselection. pendingMessages is set before the picker
     * starts so onActivityResult finds the holders. A null folder only logs a warning and starts
     * nothing.
     */
    private void startFolderChooser(final int requestCode, final Folder current, final List<MessageInfoHolder> holders) {
        Intent intent = new Intent(getActivity(), ChooseFolder.class);
        if (current != null) {
            intent.putExtra("com.melletix.k9.ChooseFolder_account", current.getAccount().getUuid());
            if (holders.size() == 1) {
                intent.putExtra("com.melletix.k9.ChooseFolder_curfolder", current.getName());
            }
            intent.putExtra("com.melletix.k9.ChooseFolder_selfolder", current.getAccount().getLastSelectedFolder());
            pendingMessages = holders;
            startActivityForResult(intent, requestCode);
        } else {
            MLog.warn(MLog.getTag(this), "Unable to display folder choice screen: folder is NULL");
        }
    }

    /**
     * Moves the holders to their account's archive folder. Returns false when the check fails or
     * the folder name is -NONE- in any case, and true once the move is handed to transferMessages.
     * The first holder's account decides the folder; the check has made sure all holders share it.
     */
    boolean archiveMessages(List<MessageInfoHolder> holders) {
        if (!checkCanRunOperation(holders, FolderOperation.ARCHIVE, true)) {
            return false;
        }
        String archiveFolder = holders.get(0).message.getFolder().getAccount().getArchiveFolderName();
        if ("-NONE-".equalsIgnoreCase(archiveFolder)) {
            return false;
        }
        logOperation(holders.size(), "archive");
        moveToFolder(holders, archiveFolder);
        return true;
    }

    /**
     * In unified-inbox and all-messages views the capability check is skipped, so holders from
     * several accounts are allowed; they are grouped by account uuid with one delete call per
     * account. Otherwise checkCanRunOperation guarantees a non-empty, single-account list, so
     * get(0) finds an element. The rows leave the adapter before any controller is called.
     */
    boolean deleteMessages(List<MessageInfoHolder> holders) {
        final boolean combinedView = mode.equals(MainActivityMode.UNIFIED_INBOX) || mode.equals(MainActivityMode.ALL_MESSAGES);
        if (!combinedView && !checkCanRunOperation(holders, FolderOperation.DELETE, true)) {
            return false;
        }
        logOperation(holders.size(), "delete");

        adapter.removeMessages(holders);
        if (combinedView) {
            Map<String, List<IMessage>> byAccount = new HashMap<String, List<IMessage>>();
            for (MessageInfoHolder holder : holders) {
                IMessage message = holder.message;
                String key = message.getFolder().getAccount().getUuid();
                List<IMessage> messages = byAccount.get(key);
                if (messages == null) {
                    messages = new ArrayList<IMessage>();
                    byAccount.put(key, messages);
                }
                messages.add(message);
            }
            for (Map.Entry<String, List<IMessage>> entry : byAccount.entrySet()) {
                List<IMessage> messages = entry.getValue();
                Account account = Preferences.getInstance(K9.app).getAccount(entry.getKey());
                K9.app.getController(account).deleteMessages(messages.toArray(EMPTY_MESSAGES), null);
            }
        } else {
            List<IMessage> messages = new ArrayList<IMessage>();
            for (MessageInfoHolder holder : holders) {
                messages.add(holder.message);
            }
            Account account = Preferences.getInstance(K9.app).getAccount(messages.get(0).getFolder().getAccount().getUuid());
            K9.app.getController(account).deleteMessages(messages.toArray(EMPTY_MESSAGES), null);
        }
        return true;
    }

    /**
     * With spam confirmation on, the holders wait in pendingMessages while the dialog is shown and
     * move on submit; otherwise they move at once.
     */
    void markMessagesAsSpam(List<MessageInfoHolder> holders) {
        if (!checkCanRunOperation(holders, FolderOperation.SPAM, true)) {
            return;
        }
        logOperation(holders.size(), "spam");
        if (K9.confirmSpam()) {
            pendingMessages = holders;
            showDialog(R.id.dialog_confirm_spam);
        } else {
            moveToSpamFolder(holders);
        }
    }

    void moveToSpamFolder(List<MessageInfoHolder> holders) {
        // The target is the first holder's account spam folder; a name of -NONE- in any case stops
        // without moving.
        String spamFolder = holders.get(0).message.getFolder().getAccount().getSpamFolderName();
        if ("-NONE-".equalsIgnoreCase(spamFolder)) {
            return;
        }
        moveToFolder(holders, spamFolder);
    }

    boolean canRunOperation(List<MessageInfoHolder> holders, FolderOperation operation) {
        // The same check without the toast, for callers that only ask whether an action is
        // possible.
        return checkCanRunOperation(holders, operation, false);
    }

    /**
     * False for an empty list or for mixed accounts. For MOVE and COPY, the first message's
     * controller must support the operation at all, then each message must be movable or copyable
     * on its own; only this per-message failure shows the toast. ARCHIVE, DELETE and SPAM pass as
     * soon as the accounts match.
     */
    private boolean checkCanRunOperation(List<MessageInfoHolder> holders, FolderOperation operation, boolean toast) {
        if (holders.isEmpty() || !allInSameAccount(holders)) {
            return false;
        }
        boolean first = true;
        for (MessageInfoHolder holder : holders) {
            IMessage message = holder.message;
            Account account = message.getFolder().getAccount();
            MessagingController controller = K9.app.getController(account);
            if (first) {
                if (operation == FolderOperation.MOVE && !controller.isMoveCapable() ||
                        operation == FolderOperation.COPY && !controller.isCopyCapable()) {
                    return false;
                }
                first = false;
            }
            if (operation == FolderOperation.MOVE && !controller.isMoveCapable(message) ||
                    operation == FolderOperation.COPY && !controller.isCopyCapable(message)) {
                if (toast) {
                    Toast.makeText(getActivity(), R.string.move_copy_cannot_copy_unsynced_message, Toast.LENGTH_LONG).show();
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Accounts are compared by their getUuid key against the first message's account.
     */
    private boolean allInSameAccount(List<MessageInfoHolder> holders) {
        if (holders.isEmpty()) {
            return false;
        }
        Account lastAccount = null;
        for (MessageInfoHolder holder : holders) {
            IMessage message = holder.message;
            // The first holder sets the reference account; later ones only need the same uuid.
            if (lastAccount == null) {
                lastAccount = message.getFolder().getAccount();
                continue;
            }
            if (!lastAccount.getUuid().equals(message.getFolder().getAccount().getUuid())) {
                return false;
            }
        }
        return true;
    }

    private List<MessageInfoHolder> wrapInList(MessageInfoHolder holder) {
        // Collections.singletonList is immutable, so callers may read the list but not add to or
        // remove from it.
        return Collections.singletonList(holder);
    }

    List<MessageInfoHolder> getSelectedMessages() {
        // Collects the checked holders in the adapter's order.
        List<MessageInfoHolder> result = new ArrayList<MessageInfoHolder>();
        for (MessageInfoHolder holder : adapter.getMessages()) {
            if (holder.checked) {
                result.add(holder);
            }
        }
        return result;
    }

    private void copyToFolder(List<MessageInfoHolder> holders, String folderName) {
        transferMessages(holders, folderName, FolderOperation.COPY);
    }

    private void moveToFolder(List<MessageInfoHolder> holders, String folderName) {
        transferMessages(holders, folderName, FolderOperation.MOVE);
    }

    /**
     * Performs the move or copy chosen in the picker, checking the account and capabilities again.
     * A move skips messages whose folder already has the destination's name. Example: moving three
     * holders to Archive when one already lies there sends two, unchecks all three and removes
     * only the two rows. A copy leaves the list and selection unchanged. Mixed accounts or an
     * unsynced message end the method without any transfer.
     */
    private void transferMessages(List<MessageInfoHolder> holders, String folderName, FolderOperation operation) {
        if ("-NONE-".equalsIgnoreCase(folderName)) {
            return;
        }
        List<IMessage> messages = new ArrayList<IMessage>(holders.size());
        List<MessageInfoHolder> holdersToRemove = new ArrayList<MessageInfoHolder>();
        Account account;
        MessagingController controller;
        {
            boolean first = true;
            account = null;
            for (MessageInfoHolder holder : holders) {
                IMessage message = holder.message;
                if (first) {
                    message.getFolder().getName();
                    account = message.getFolder().getAccount();
                    controller = K9.app.getController(account);
                    if (operation == FolderOperation.MOVE && !controller.isMoveCapable() ||
                            operation == FolderOperation.COPY && !controller.isCopyCapable()) {
                        return;
                    }

                    first = false;
                } else if (!account.equals(message.getFolder().getAccount())) {
                    return;
                }
                if (operation == FolderOperation.MOVE && !K9.app.getController(account).isMoveCapable(message) ||
                        operation == FolderOperation.COPY && !K9.app.getController(account).isCopyCapable(message)) {
                    Toast.makeText(getActivity(), R.string.move_copy_cannot_copy_unsynced_message, Toast.LENGTH_LONG).show();
                    return;
                }
                // For a copy this is false, so every message is copied, even into its own folder.
                boolean destinationFolderExists = (operation == FolderOperation.MOVE && message.getFolder().getName().equals(folderName));
                if (!destinationFolderExists) {
                    messages.add(message);
                    holdersToRemove.add(holder);
                }
            }
            controller = K9.app.getController(account);
        }
        if (operation == FolderOperation.MOVE) {
            controller.moveMessages(messages.toArray(new IMessage[messages.size()]), folderName, null);
            setMessagesSelected(holders, false);
            adapter.removeMessages(holdersToRemove);
        } else {
            controller.copyMessages(messages.toArray(new IMessage[messages.size()]), folderName, null);
        }
    }

    protected void redirectFromUnavailableAccount() {
        if (account != null && isAccountAvailable(account)) {
            String message = getString(R.string.account_unavailable, account.getDisplayName());
            Toast.makeText(K9.app, message, Toast.LENGTH_SHORT).show();
        }
        MLog.warn(MLog.getTag(this), "refusing to open account that is not available");
        // Opens the default account's list, or finishes the host when Preferences has no default
        // account.
        Account appAccount = Preferences.getInstance(K9.app).getDefaultAccount();
        if (appAccount != null) {
            //open default account
            MessageListActivity.startDefault(getActivity());
            return;
        }
        // there are no accounts set up
        getActivity().finish();
    }

    private boolean isAccountAvailable(Account account) {
        // Looks up the fragment's own account uuid in Preferences.
        return Preferences.getInstance(getActivity()).getAccount(this.account.getUuid()) != null;
    }

    void loadMessageInBackground(final MessageInfoHolder holder) {
        // Fetches the message through its folder on a new plain thread, off the UI thread; the
        // returned message is discarded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                holder.message.getFolder().getMessage(holder.message.getUid(), null, true);
            }
        }).start();
    }

    /** The folder's unread count shows in the host's title, which is rebuilt. */
    void resetUnreadCountOnThread() {
        if (getActivity() instanceof MessageListActivity) {
            ((MessageListActivity) getActivity()).refreshActionBar();
        }
    }

    /** The list takes the place of the loading overlay. */
    void switchToList() {
        if (getActivity() instanceof IFragmentInteraction) {
            ((IFragmentInteraction) getActivity()).refreshList();
        }
    }

    void checkMailForAccount(Account account, String destinationFolder) {
        // Switches progress on, then calls a folder list through the account's command manager, a
        // mail check and a sync of the given folder, in that order, all reporting to
        // activityListener.
        handler.setProgress(true);
        CommandManager manager = K9.app.getCommandManager(account.getUuid());
        MessagingController controller = K9.app.getController(account);
        manager.listFolders(account, true, activityListener, controller);
        controller.checkMail(activityListener);
        controller.synchronizeMailbox(destinationFolder, activityListener, null);
    }

    /**
     * Copies mode, search and account from the host's state, starts loader 1 and fills
     * controllers, adding activityListener to each controller added.
     */
    private void initState(Bundle args) {
        activityState = ((IFragmentInteraction) getActivity()).getState();
        mode = activityState.getMode();
        search = activityState.getSearch();
        account = activityState.getAccount();
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.initLoader(1, null, this);
        controllers = new ArrayList<MessagingController>();
        if (mode == MainActivityMode.SEARCH) {
            String[] accountUuids = search.getAccounts();
            if (accountUuids.length > 0) {
                String accountUuid = search.getAccounts()[0];
                // A first account entry of allAccounts or unified_inbox stands for every
                // configured account, so the array is replaced by all uuids; otherwise the given
                // uuids are used as they are. Accounts without a controller are skipped.
                if ("allAccounts".equals(accountUuid) ||
                        "unified_inbox".equals(accountUuid)) {
                    Account[] accounts = Preferences.getInstance(K9.app).getAccounts();
                    accountUuids = new String[accounts.length];
                    for (int i = 0; i < accounts.length; i++) {
                        accountUuids[i] = accounts[i].getUuid();
                    }
                }
                for (String key : accountUuids) {
                    Account tmpAccount = Preferences.getInstance(K9.app).getAccount(key);
                    MessagingController controller = K9.app.getController(tmpAccount);
                    if (controller != null) {
                        controller.addListener(activityListener);
                        controllers.add(controller);

                    }
                }
            }
        } else if (account != null) {
            MessagingController controller = K9.app.getController(account);
            controller.addListener(activityListener);
            controllers.add(controller);
        } else if (account == null && (mode == MainActivityMode.ALL_MESSAGES || mode == MainActivityMode.UNIFIED_INBOX)) {
            List<Account> accounts = new ArrayList<Account>(Preferences.getInstance(K9.app).getAccountList());
            for (Account acc : accounts) {
                MessagingController controller = K9.app.getController(acc);
                controller.addListener(activityListener);
                controllers.add(controller);
            }
        }
    }

    /**
     * Builds the adapter, its sorting controller and the optional undo wrapper. onViewCreated
     * passes restart as true, so from there the body runs every time; otherwise it runs unless the
     * bundle says returnFromMessageView. In search mode a remote search over IMAP accounts starts
     * at once.
     */
    private void setupAdapter(Bundle savedInstanceState, boolean restart) {
        boolean return_from_message_view = savedInstanceState.getBoolean("returnFromMessageView", false);
        if (restart || !return_from_message_view) {
            adapter = new MessageListFragment$MessageListAdapter(this);
            sortingController = new SortingController(K9.app, sortPanel, adapter);
            sortPanel.setSortingController(sortingController);
            sortPanel.setMessageListFragment(this);
            listView.setVerticalFadingEdgeEnabled(false);
            undoEnabled = K9.isUndoEnabled();
            if (undoEnabled) {
                setupUndoAdapter();
            } else {
                listView.setAdapter(adapter);
            }
            if (mode == MainActivityMode.SEARCH) {
                searchRemoteFolders(true);
            }
        }
    }

    private ContextualUndoAdapter undoAdapter;

    /**
     * Wraps the adapter so a swiped row turns into an undo row with its button; the callbacks set
     * here handle the final delete, the undo text and which rows may be swiped. The undo handler
     * only redraws the list, and a removal during an animation shows a wait toast.
     */
    private void setupUndoAdapter() {
        undoAdapter = new ContextualUndoAdapter(adapter, R.layout.message_list_undo_row, R.id.undo_row_undobutton, 5000);
        undoAdapter.setAbsListView(listView);
        undoAdapter.setDeleteItemCallback(new MessageListFragment$9(this));
        undoAdapter.setUndoTextProvider(new MessageListFragment$10(this));
        undoAdapter.setSwipeFilter(new MessageListFragment$11(this));
        listView.setAdapter(undoAdapter);
        undoAdapter.setAnimationEndListener(new ContextualUndoAdapter.AnimationEndListener() {
            @Override
            public void onAnimationEnd() {
            }
        });
        undoAdapter.setRemoveWhileAnimatingListener(new ContextualUndoAdapter.RemoveWhileAnimatingListener() {
            @Override
            public void onRemoveWhileAnimating() {
                Toast.makeText(getActivity(), R.string.wait_for_message, Toast.LENGTH_SHORT).show();
            }
        });
        undoAdapter.setUndoHandler(new ContextualUndoAdapter.UndoHandler() {
            @Override
            public void onUndo(View view) {
                adapter.notifyDataSetChanged();
            }
        });
    }


    public Animation getSpinnerAnimation() {
        // Loaded on first use and reused by every later spinner start.
        if (spinnerAnimation == null) {
            spinnerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sb_spinner);
        }
        return spinnerAnimation;
    }

    public Animation getProgressAnimation() {
        // Loaded once, with the custom interpolator set on that first load.
        if (progressAnimation == null) {
            progressAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.msm_progress_wheel);
            progressAnimation.setInterpolator(new SpinnerInterpolator());
        }
        return progressAnimation;
    }


    public void openSortMenu() {
        // The pending type is set before opening, so onCreateContextMenu builds the sort dialog.
        pendingMenuType = 1;
        getActivity().openContextMenu(listView);
    }

    /**
     * Created with the sort panel and adapter in setupAdapter; the sort dialog's choices set its
     * sort type.
     */
    SortingController sortingController;

    /**
     * Marks everything matched by the current search as read, then marks every holder in the list
     * as read and refreshes the rows. Any exception is dropped, so a failure in the first step
     * leaves the holders unread in the list.
     */
    void markAllAsRead() {
        try {
            Account account = Preferences.getInstance(K9.app).getDefaultAccount();
            MessagingController messagingController = K9.app.getController(account);
            MessagingController.markAllAsRead(search);
            List<MessageInfoHolder> messages = adapter.getMessages();
            for (MessageInfoHolder message : messages) {
                message.read = true;
            }
            adapter.refreshDataOnUi();
        } catch (Exception e) {
            // Ignore
        }
    }

    private void replyToMessage(MessageInfoHolder holder) {
        // The false argument asks for a reply to the sender only.
        MessageCompose.actionReply(getActivity(), holder.message.getFolder().getAccount(), holder.message, false, null);
    }

    private void replyAllToMessage(MessageInfoHolder holder) {
        // The true argument asks for a reply to all.
        MessageCompose.actionReply(getActivity(), holder.message.getFolder().getAccount(), holder.message, true, null);
    }

    /**
     * Callback handed to forwarded compositions; onDestroyView sets it to null.
     */
    private MailMessageCallback composeCallback = new MailMessageCallback();

    private void composeWithCallback(MessageInfoHolder holder) {
        // Forwards the message through MessageCompose.actionForward with composeCallback; the F
        // key leads here.
        MessageCompose.actionForward(K9.app, getActivity(), holder.message.getFolder().getAccount(), holder.message, false, composeCallback);
    }

    private void refreshAfterAccountAction(Account account, String folder) {
        // Shows the confirmation dialog with id 1 when confirmation is configured, otherwise marks
        // all as read at once.
        if (K9.confirmMarkAllAsRead()) {
            showDialog(1);
        } else {
            markAllAsRead();
        }
    }

    /**
     * Builds the footer once; later calls return the same view. Its progress bar starts animating
     * now and carries the id that setRefreshing looks up in the list. The holder stored as tag
     * lets updateFooterView reach the text and bar without new lookups.
     */
    private View createFooterView(ViewGroup parent) {
        if (footerView == null) {
            footerView = layoutInflater.inflate(R.layout.message_list_item_footer, parent, false);
            footerView.setId(R.layout.message_list_item_footer);
            MessageListFragment$FooterViewHolder holder = new MessageListFragment$FooterViewHolder();
            holder.progressBar = (ProgressBar) footerView.findViewById(R.id.message_list_progress);
            holder.progressBar.startAnimation(getProgressAnimation());
            holder.progressBar.setIndeterminate(true);
            holder.footerText = (TextView) footerView.findViewById(R.id.main_text);
            footerView.setTag(holder);
        }
        return footerView;
    }

    /**
     * Starts a remote search for each searchable account that exists, limited to IMAP accounts
     * when checkMin is true, and only while the search is local-only. The folder list is the
     * search's own; when that is empty, the names of the account's personal namespaces from its
     * local store are added. A copy of the list goes to the controller, and a MessagingException
     * is logged. Missing accounts are logged and skipped.
     */
    public void searchRemoteFolders(boolean checkMin) {
        String[] accountUuids = search.getSearchableAccountUuids(getActivity());
        for (int i = 0; i < accountUuids.length; i++) {
            String accountUuid = accountUuids[i];
            Account account = Preferences.getInstance(getActivity()).getAccount(accountUuid);

            if (account != null) {
                if (!checkMin || account.supportsImap()) {
                    if (search.getLocalOnly()) {
                        ArrayList<String> remoteSearchFolderNames = (ArrayList<String>) search.getFolders();
                        try {
                            if (search.getFolders() == null || search.getFolders().size() == 0) {
                                if (remoteSearchFolderNames == null) {
                                    remoteSearchFolderNames = new ArrayList<String>();
                                }
                                for (Folder remoteFolder : account.getLocalStore().getPersonalNamespaces(false)) {
                                    remoteSearchFolderNames.add(remoteFolder.getName());
                                }
                            }
                            MessagingController controller = K9.app.getController(account);
                            if (controller != null) {
                                controller.searchRemoteMessages(accountUuid, new ArrayList<String>(remoteSearchFolderNames), search, activityListener);
                            }
                        } catch (MessagingException e) {
                            MLog.error("MessageListFragment", "Problem occured while searching remote folders");
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                MLog.error("MessageListFragment", "Account " + ((accountUuid == null) ? "null" : accountUuid) + "was not found in account list so we can't perform remote search");
            }
        }
    }

    /**
     * Reads the current connectivity state into networkConnected first. When offline, the search
     * is only logged.
     */
    public void searchRemote() {
        ConnectivityManager connectivityManager = (ConnectivityManager) K9.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        networkConnected = info != null && info.getState() == NetworkInfo.State.CONNECTED;
        if (this.networkConnected) {
            searchRemoteFolders(false);
        } else {
            MLog.debug("MessageListFragment", "Remote search cannot be performed. Network is unavailable");
        }
    }

    /**
     * Builds a match-all remote search over every account, limited to the current account's inbox
     * when there is an account, or else to every account's inbox. The host starts the platform
     * search with this search in its bundle. Returns false without starting when the fragment
     * isn't attached.
     */
    public boolean openSearchDialog() {
        Bundle args = new Bundle();
        LocalSearch localSearch = new LocalSearch();

        localSearch.setMatchAll(true);
        localSearch.setRemoteSearch(true);
        Account[] accounts = Preferences.getInstance(getActivity()).getAccounts();
        List<String> accountUuids = new ArrayList<String>();
        List<String> inboxFolders = new ArrayList<String>();
        for (Account account : accounts) {
            accountUuids.add(account.getUuid());
            inboxFolders.add(account.getInboxFolderName());
        }

        localSearch.addAccounts(accountUuids.toArray(new String[0]));

		if (this.account != null) {
			localSearch.addFolder(this.account.getInboxFolderName());
		} else {
			localSearch.setFolders(inboxFolders);
		}

        args.putParcelable(EXTRA_SEARCH, localSearch);
        if (this.isAdded()) {
            getActivity().startSearch(null, false, args, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        // Ends batch mode and detaches the fragment from everything that could call back: the
        // controller listeners, the handler's queue and activity, and loader 1. The compose
        // callback is dropped too.
        finishBatchActionMode();
        composeCallback = null;
        for (MessagingController controller : controllers) {
            controller.removeListener(activityListener);
        }
        handler.removeCallbacksAndMessages(null);
        handler.setActivity(null);
        Loader loader = getLoaderManager().getLoader(1);
        if (loader != null) {
            loader.stopLoading();
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // An item still waiting in the undo wrapper is removed now. The storage listener added by
        // reloadMessages is removed and the list position saved.
        if (undoEnabled) {
            undoAdapter.removePendingItem();
        }
        handler.pause();
        StorageManager.getInstance(K9.app).removeListener(storageListener);
        saveListPosition();
    }

    public void saveListPosition() {
        listState = new Bundle();
        // Records the selected row; with nothing selected, as in touch mode,
        // getSelectedItemPosition gives ListView.INVALID_POSITION.
        listState.putInt("listPosition", listView.getSelectedItemPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Instead of filling the platform menu, builds and shows a list dialog for the pending
        // type: 0 gives settings plus one row per account, 1 gives sort orders. Nothing is built
        // while batch mode runs. The pending type is reset after the dialog is shown.
        super.onCreateContextMenu(menu, v, menuInfo);
        listView.setEnabled(true);
        if (batchActionMode == null) {
            ContextMenuBuilder builder = ContextMenuBuilder.create(getActivity());
            if (pendingMenuType != -1) {
                if (pendingMenuType == 0) { //settings menu
                    shownMenuType = 0;
                    builder.setTitle(getString(R.string.settings_action));
                    List<Integer> ids = new LinkedList<Integer>();
                    ids.add(R.id.app_settings);
                    ids.add(R.id.account_settings);
                    ids.add(R.id.folder_settings);
                    List<Integer> titles = new LinkedList<Integer>();
                    titles.add(R.string.global_settings_action);
                    titles.add(R.string.account_settings_action);
                    titles.add(R.string.folder_settings_action);

                    if (account == null) {
                        // The Integer casts make remove match by value; a plain int would remove
                        // by index.
                        ids.remove((Integer) R.id.account_settings);
                        titles.remove((Integer) R.string.account_settings_action);
                    }

                    if (folderName == null) {
                        ids.remove((Integer) R.id.folder_settings);
                        titles.remove((Integer) R.string.folder_settings_action);
                    }

                    // The remaining ids and titles are copied into arrays of equal length, since
                    // the same entries were removed from both lists.
                    int[] idsArray = new int[ids.size()];
                    for (int i = 0; i < ids.size(); i++) {
                        idsArray[i] = ids.get(i);
                    }

                    int[] titlesArray = new int[titles.size()];
                    for (int i = 0; i < titles.size(); i++) {
                        titlesArray[i] = titles.get(i);
                    }

                    List<HashMap<String, String>> items = builder.createItems(idsArray, titlesArray);
                    Account[] accounts = Preferences.getInstance(K9.app).getAccounts();

                    for (Account account : accounts) {
                        HashMap<String, String> item = new HashMap<String, String>();
                        // Each account with a store URI adds a row whose ID is its account number;
                        // handleMenuChoice's default branch opens the settings of the account with
                        // that number.
                        if (account.getStoreUri() != null) {
                            item.put("ID", String.valueOf(account.getAccountNumber()));
                            item.put("ELEMENT", String.valueOf(account.getIdentityName().toString() + "(" + account.getEmail() + ")"));
                            items.add(item);
                        }
                    }

                    HashMap<String, String> item = new HashMap<String, String>();
                    // The add-account and export rows carry the fixed ids 9999 and 90909, which
                    // handleMenuChoice matches with its own cases.
                    item.put("ID", "9999");
                    item.put("ELEMENT", getString(R.string.add_account_action));
                    items.add(item);

                    item = new HashMap<String, String>();
                    item.put("ID", "90909");
                    item.put("ELEMENT", getString(R.string.export_accounts_action));
                    items.add(item);
                    builder.setItems(items);
                    MessageListFragment$ContextMenuItemClickListener listener = new MessageListFragment$ContextMenuItemClickListener(this, menuOffset);
                    builder.getListView().setOnItemClickListener(listener);
                } else if (pendingMenuType == 1) { //sort menu
                    shownMenuType = 1;
                    builder.setTitle(getString(R.string.sort_by));
                    List<HashMap<String, String>> sorts = builder.createItems(
                            new int[]{ //ids
                                    R.id.set_sort_date,
                                    R.id.set_sort_subject,
                                    R.id.set_sort_sender,
                                    R.id.set_sort_flag,
                                    R.id.set_sort_attach
                            },
                            new int[]{ //titles
                                    R.string.sort_by_date,
                                    R.string.sort_by_subject,
                                    R.string.sort_by_sender,
                                    R.string.sort_by_flag,
                                    R.string.sort_by_attach
                            });
                    builder.setItems(sorts);
                    MessageListFragment$ContextMenuItemClickListener listener = new MessageListFragment$ContextMenuItemClickListener(this, menuOffset);
                    builder.getListView().setOnItemClickListener(listener);
                }

            }
            contextMenuDialog = builder.show();
            pendingMenuType = -1;
        }
    }

    /**
     * Handles a click on a context menu item.
     *
     * @param clickedId id of the clicked item
     * @return {@code true}
     */
    public boolean handleMenuChoice(int clickedId, int type) {
        // The first switch runs for every click, sort ids included; those reach the default
        // branch, which opens account settings only if some account number equals the id.
        switch (clickedId) {
            case R.id.app_settings: {
                openAppSettings();
                break;
            }
            case R.id.account_settings: {
                openAccountSettings();
                break;
            }
            case R.id.folder_settings: {
                if (folderName != null && isAdded()) {
                    FolderSettings.start(getActivity(), account, folderName);
                }
                break;
            }
            // Id 456 toggles background sync and reports the new state in a toast.
            case 456: {
                // toggles background synchronization
                SettingsUtils.toggleSync(K9.app);
                String setBackgroundMessage = String.format(getString(R.string.global_sync_label),
                        SettingsUtils.isSyncEnabled(K9.app) ? getString(R.string.global_sync_on) : getString(R.string.global_sync_off));
                Toast.makeText(K9.app, setBackgroundMessage, Toast.LENGTH_SHORT).show();
                break;
            }
            case 9999: {
                SetupActivity.launch(getActivity());
                break;
            }
            case 90909: {
                ExportAccountsSettingsActivity.start(getActivity());
                break;
            }
            default: {
                openAccountSettingsById(clickedId);
            }
        }
        // Only when the sort dialog was the one shown do the sort ids set the sort type; each
        // returns before shownMenuType is reset.
        if (shownMenuType == 1) {
            switch (clickedId) {
                case R.id.set_sort_date:
                    sortingController.setSortType(SortingController.SortType.SORT_DATE_EXTENDED);
                    return true;
                case R.id.set_sort_subject:
                    sortingController.setSortType(SortingController.SortType.SORT_SUBJECT);
                    return true;
                case R.id.set_sort_sender:
                    sortingController.setSortType(SortingController.SortType.SORT_SENDER);
                    return true;
                case R.id.set_sort_flag:
                    sortingController.setSortType(SortingController.SortType.SORT_FLAGGED);
                    return true;
                case R.id.set_sort_attach:
                    sortingController.setSortType(SortingController.SortType.SORT_ATTACHMENT);
                    return true;
            }
        }
        shownMenuType = -1;
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MLog.error(MLog.getTag(this), Thread.currentThread().getStackTrace()[2].getMethodName());
        // A search view hides the simple search and keeps advanced search always in the bar.
        if (mode.equals(MainActivityMode.SEARCH)) {
            menu.findItem(R.id.search).setVisible(false);
            menu.findItem(R.id.search_advanced).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        LockscreenManager lockscreenManager = LockscreenManager.getInstance();
        // With any lock mode, the lockscreen item shows; the exit-button setting decides whether
        // it sits in the bar when room allows or only in the overflow.
        if (lockscreenManager.getLockMode() != LockscreenManager.LockMode.NONE) {
            boolean showExitButton = lockscreenManager.getShowExButton();
            int showAsAction = showExitButton ? MenuItem.SHOW_AS_ACTION_IF_ROOM : MenuItem.SHOW_AS_ACTION_NEVER;
            menu.findItem(R.id.lockscreen).setVisible(true).setShowAsAction(showAsAction);
        }

        // Match-all views hide the items that need a single account. Otherwise the outbox hides
        // check mail, while every other folder hides send messages.
        if (search.getMatchAll()) {
            menu.findItem(R.id.mark_all_as_read).setVisible(false);
            menu.findItem(R.id.list_folders).setVisible(false);
            menu.findItem(R.id.send_messages).setVisible(false);
        } else {
            menu.findItem(R.id.list_folders).setVisible(true);
            if (folderInfo != null && account != null && folderInfo.name.equals(account.getOutboxFolderName())) {
                menu.findItem(R.id.check_mail).setVisible(false);
            } else {
                menu.findItem(R.id.send_messages).setVisible(false);
            }
        }

        // Only a folder view of the account's trash folder shows empty-trash, and that view hides
        // the folder list.
        boolean inTrashFolder = mode.equals(MainActivityMode.FOLDER) && folderInfo != null && account != null &&
                folderInfo.name.equals(account.getTrashFolderName());
        inTrashFolder = mode.equals(MainActivityMode.FOLDER) && inTrashFolder;
        menu.findItem(R.id.empty_trash).setVisible(inTrashFolder);
        menu.findItem(R.id.list_folders).setVisible(!inTrashFolder);
        updateSyncMenuItem(menu.findItem(R.id.switch_synchro));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home: {
                // Up goes back only when the action bar shows home as up.
                if ((getSherlockActivity().getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) == ActionBar.DISPLAY_HOME_AS_UP) {
                    getActivity().onBackPressed();
                }
                break;
            }
            case R.id.set_unread_first: {
                setUnreadFirst(!sortUnreadFirst, true);
                unreadFirstItem.setChecked(sortUnreadFirst);
                break;
            }
            case R.id.check_mail: {
                if (folderName != null) {
                    // With a folder, an EAS drafts folder is refused with a toast.
                    if (account.supportsEas() && account.getDraftsFolderName().equals(folderName)) {
                        Toast.makeText(K9.app, R.string.cannot_sync_drafts_in_eas, Toast.LENGTH_SHORT).show();
                        break;
                    }

                    long currentTime = System.currentTimeMillis();
                    // A stored unavailability older than its interval is cleared and saved. A
                    // still active one shows the wait: with timestamp plus interval 125,000 ms
                    // after now, the division gives 125, so min is 2 and sec 5.
                    if (account.isServiceUnavailable() &&
                            currentTime - account.getServiceUnavailableTimestamp() > account.getServiceUnavailableInterval()) {
                        account.setServiceUnavailable(false);
                        account.setServiceUnavailableTimestamp(0L);
                        account.setServiceUnavailableInterval(0L);
                        account.savePreferences(Preferences.getInstance(K9.app));
                    }
                    if (account.isServiceUnavailable()) {
                        long waitMs = (account.getServiceUnavailableTimestamp() + account.getServiceUnavailableInterval() - System.currentTimeMillis()) / 1000;
                        String min = String.valueOf(waitMs / 60);
                        String sec = String.valueOf(waitMs % 60);
                        String warning = String.format(getString(R.string.account_setup_check_settings_error_eas_unavailable), min, sec);
                        NotificationPanel.showMessage(this, warning, 934660);
                    } else {
                        checkMailForAccount(account, folderName);
                    }
                } else {
                    // Without a folder, every account's inbox is checked.
                    Account[] accounts = Preferences.getInstance(getActivity()).getAccounts();
                    for (Account check : accounts) {
                        checkMailForAccount(check, check.getInboxFolderName());
                    }
                }
                break;
            }
            case R.id.set_sort: {
                openSortMenu();
                break;
            }
            case R.id.compose: {
                composeMessage();
                break;
            }
            case R.id.settings: {
                pendingMenuType = 0;
                // The dialog opens on the list view, or on the focused view when the list view
                // belongs to another context.
                View view = this.listView;
                if (view == null || view.getContext() != getActivity()) {
                    view = getActivity().getCurrentFocus();
                }
                getActivity().openContextMenu(view);
                break;
            }
            case R.id.search: {
                openSearchDialog();
                break;
            }
            case R.id.search_advanced: {
                AdvancedSearchActivity.start(getActivity(), search);
                break;
            }
            case R.id.empty_trash: {
                K9.app.getController(account).emptyTrash(activityListener);
                break;
            }
            case R.id.switch_synchro: {
                SettingsUtils.toggleSync(K9.app);
                updateSyncMenuItem(item);
                String setBackgroundMessage = String.format(getString(R.string.global_sync_label),
                        SettingsUtils.isSyncEnabled(K9.app) ? getString(R.string.global_sync_on) : getString(R.string.global_sync_off));
                Toast.makeText(K9.app, setBackgroundMessage, Toast.LENGTH_SHORT).show();
                // When the localSynchronization preference is false, the host also shows its
                // auto-sync dialog; the cast needs a MessageListActivity host.
                if (!Preferences.getInstance(K9.app).getSharedPreferences().getBoolean("localSynchronization", true)) {
                    ((MessageListActivity) getActivity()).showAutoSyncDialog();
                }
                break;
            }
            case R.id.manage_license: {
                SecurePhoneHelper.openClientLicenseManagement(getActivity(), new ResourceNoPackageHandler(R.string.secure_phone_install_context_license_management), new ClientInfo(0));
                break;
            }
            case R.id.manage_profeatures: {
                MSMLicenseManagementActivity.start(getActivity());
                break;
            }
            case R.id.manage_certs: {
                SecurePhoneHelper.openCertificateManager(getActivity(), new ResourceNoPackageHandler(R.string.secure_phone_install_context_certificate_management), new DefaultNoLicenseHandler());
                break;
            }
            case R.id.message_list_intro: {
                openHelp();
                break;
            }
            case R.id.lockscreen: {
                lockScreenListener.finishOnLock();
                break;
            }
            default:
                // In match-all views the remaining items return false, unhandled.
                if (search.getMatchAll()) {
                    return false;
                }
                switch (itemId) {
                    case R.id.mark_all_as_read: {
                        refreshAfterAccountAction(account, folderName);
                        break;
                    }
                    case R.id.send_messages: {
                        K9.app.getController(account).sendPendingMessages(account, activityListener);
                        break;
                    }
                    case R.id.list_folders: {
                        openFolderList();
                        break;
                    }
                    default:
                        return super.onOptionsItemSelected(item);
                }
        }
        return true;
    }

    private void openMessage(MessageInfoHolder holder) {
        MLog.debug("BENCH", "onOpenMessage begin");
        // A message in its account's drafts folder opens for editing in compose. Any other
        // message's reference is stored in activityState, which is then handed to
        // MessageView.show.
        if (holder.folder.name.equals(holder.message.getFolder().getAccount().getDraftsFolderName())) {
            MessageCompose.actionEditDraft(getActivity(), holder.message.getFolder().getAccount(), holder.message);
        } else {
            MessageReference ref = holder.message.getReference();
            MLog.info(MLog.getTag(getActivity()), "MessageList sending message " + ref);
            listView.invalidateViews();
            activityState.setMessageReference(ref);
            MessageView.show((SherlockFragmentActivity) getActivity(), activityState);
            adapter.notifyDataSetChanged();
        }
    }

    private void openHelp() {
        startActivity(new Intent(getActivity(), HelpPickerActivity.class));
    }

    private void openFolderList() {
        FragmentActivity activity = getActivity();
        // Only a MessageListActivity host opens its menu; other hosts see no effect.
        if (activity instanceof MessageListActivity) {
            ((MessageListActivity) activity).openMenu();
        }
    }

    private void composeMessage() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // Match-all views start a composition with no account; other views use the fragment's
            // account. A detached fragment does nothing.
            if (search.getMatchAll()) {
                MessageCompose.actionCompose(activity, null);
            } else {
                MessageCompose.actionCompose(activity, account);
            }
        }
    }

    private void openAppSettings() {
        Prefs.start(getActivity());
    }

    private void openAccountSettings() {
        AccountSettings.start(getActivity(), account);
    }

    private void openAccountSettingsById(int id) {
        Account[] accounts = Preferences.getInstance(K9.app).getAccounts();
        // Opens settings for the first account whose number equals id; no match does nothing.
        for (Account a : accounts) {
            if (a.getAccountNumber() == id) {
                AccountSettings.start(getActivity(), a);
                break;
            }
        }
    }

    public void updateWindowProgress() {
        // Only marks the window progress as done.
        setWindowProgressDone();
    }

    private void setWindowProgressDone() {
        // PROGRESS_END is the platform's progress maximum, so this marks the window progress as complete.
        getActivity().getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_END);
    }

    /**
     * Shows the dialog for dialogId as a child fragment tagged dialog, replacing any earlier one
     * and adding the change to the back stack. Id 1 asks before marking all as read, naming
     * folderInfo's display name or defaultFolderLabel. The spam id needs pendingMessages, whose
     * size picks the plural form, and on submit moves them to spam and clears the field.
     */
    public void showDialog(int dialogId) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        Fragment prev = getChildFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        switch (dialogId) {
            case 1: {
                MessageListDialogFragment.newInstance(R.string.mark_all_as_read_dlg_title,
                        getActivity().getString(R.string.mark_all_as_read_dlg_instructions_fmt,
                                folderInfo == null ? defaultFolderLabel : folderInfo.displayName),
                        R.string.okay_action, R.string.cancel_action, new MessageListDialogFragment.DialogCallback() {
                    @Override
                    public void onSubmit() {
                        markAllAsRead();
                    }
                }).show(ft, "dialog");
                break;
            }
            case R.id.dialog_confirm_spam: {
                if (pendingMessages != null) {
                    int messagesSize = pendingMessages.size();
                    MessageListDialogFragment.newInstance(R.string.dialog_confirm_spam_title,
                            getResources().getQuantityString(R.plurals.dialog_confirm_spam_message, messagesSize, messagesSize),
                            R.string.dialog_confirm_spam_confirm_button,
                            R.string.dialog_confirm_spam_cancel_button,
                            new MessageListDialogFragment.DialogCallback() {
                                @Override
                                public void onSubmit() {
                                    moveToSpamFolder(pendingMessages);
                                    pendingMessages = null;
                                }
                            }).show(ft, "dialog");
                    break;
                }
            }
        }
    }

    /**
     * The one listener registered with every controller and passed to every load, search and sync
     * call.
     */
    final ActivityListener activityListener = new MessageListFragment$MessageListActivityListener(this);

    /**
     * A long tap forces a full reload: the item is disabled and its view detached as for a tap,
     * the adapter's EAS timestamp is cleared, and every folder is loaded again with progress
     * shown.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Toast.makeText(getActivity(), R.string.force_update, Toast.LENGTH_LONG).show();
            checkMailItem.setActionView(null);
            checkMailItem.setEnabled(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getActivity().invalidateOptionsMenu();
            }
            search.setMessage("");
            search.addAllowedFolder(folderName);
            adapter.clearEasTimestamp();
            handler.setProgress(true);
            adapter.loadMessagesFromEachFolder();
            return true;
        }
    };

    /**
     * Returns true when the key was handled. Volume keys move the selection only when volume
     * navigation is enabled. C, H and Q act on the whole list; the other keys act on the selected
     * row and report handled even when no row is selected.
     */
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (K9.useVolumeKeysForListNavigation()) {
                    int selectedItemPosition = listView.getSelectedItemPosition();
                    // In touch mode or without a selection, movement starts from the first visible
                    // row; up stops at row 0.
                    if (selectedItemPosition == ListView.INVALID_POSITION || listView.isInTouchMode()) {
                        selectedItemPosition = listView.getFirstVisiblePosition();
                    }

                    if (selectedItemPosition > 0) {
                        listView.setSelection(selectedItemPosition - 1);
                    }

                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (K9.useVolumeKeysForListNavigation()) {
                    int selectedItemPosition = listView.getSelectedItemPosition();
                    if (selectedItemPosition == ListView.INVALID_POSITION || listView.isInTouchMode()) {
                        selectedItemPosition = listView.getFirstVisiblePosition();
                    }

                    // Down moves one row further while the position is below getCount.
                    if (selectedItemPosition < listView.getCount()) {
                        listView.setSelection(selectedItemPosition + 1);
                    }

                    result = true;
                } else {
                    result = false;
                }
                break;
            }
            case KeyEvent.KEYCODE_C: {
                composeMessage();
                result = true;
                break;
            }
            case KeyEvent.KEYCODE_H: {
                Toast.makeText(getActivity(), R.string.message_list_help_key, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case KeyEvent.KEYCODE_Q: {
                openFolderList();
                result = true;
                break;
            }
            default: {
                int position = listView.getSelectedItemPosition();
                if (position >= 0) {
                    try {
                        // The selected row, wrapped as a one-item list, feeds the same operations
                        // the menus use: A reply-all, D or DEL delete, F forward, G flag toggle, M
                        // move without toast, R reply, S selection toggle, V archive, Y copy, Z
                        // read toggle.
                        MessageInfoHolder holder = (MessageInfoHolder) listView.getItemAtPosition(position);
                        List<MessageInfoHolder> selection = wrapInList(holder);
                        if (holder != null) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_A: {
                                    replyAllToMessage(holder);
                                    break;
                                }
                                case KeyEvent.KEYCODE_D:
                                case KeyEvent.KEYCODE_DEL: {
                                    deleteMessages(selection);
                                    break;
                                }
                                case KeyEvent.KEYCODE_F: {
                                    composeWithCallback(holder);
                                    break;
                                }
                                case KeyEvent.KEYCODE_G: {
                                    setMessagesFlag(selection, Flag.FLAGGED, !holder.flagged);
                                    break;
                                }
                                case KeyEvent.KEYCODE_M: {
                                    moveMessages(selection, false);
                                    break;
                                }
                                case KeyEvent.KEYCODE_R: {
                                    replyToMessage(holder);
                                    break;
                                }
                                case KeyEvent.KEYCODE_S: {
                                    setMessagesSelected(selection, !holder.checked);
                                    break;
                                }
                                case KeyEvent.KEYCODE_V: {
                                    archiveMessages(selection);
                                    break;
                                }
                                case KeyEvent.KEYCODE_Y: {
                                    copyMessages(selection);
                                    break;
                                }
                                case KeyEvent.KEYCODE_Z: {
                                    setMessagesFlag(selection, Flag.SEEN, !holder.read);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    } catch (Throwable t) {
                        throw t;
                    }
                }
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean handleKeyUp(int keyCode, KeyEvent event) {
        // Every key-up is reported as handled, volume keys included.
        if (K9.useVolumeKeysForListNavigation()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return true;
            }
        }
        return true;
    }

    private void relayoutListChildren() {
        // Asks every leaf view of the list to lay out again.
        relayoutViewTree(listView);
    }

    /**
     * Recurses through view groups and calls requestLayout only on views that aren't groups; null
     * is ignored.
     */
    private void relayoutViewTree(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ViewGroup) {

            ViewGroup parent = (ViewGroup) view;
            int childCount = parent.getChildCount();

            for (int childNum = 0; childNum < childCount; ++childNum) {

                View childView = parent.getChildAt(childNum);

                relayoutViewTree(childView);
            }

        } else {
            view.requestLayout();
        }
    }

    /**
     * Outside folder and combined views the panel with id 934658 is hidden, as it is in a folder
     * view whose folder is not the account's inbox. In folder and combined views an accounts
     * listener is registered with every controller for the searchable accounts, and any account
     * change rebuilds the options menu while the fragment is attached.
     */
    private void refreshNotifications() {
        if (mode != MainActivityMode.FOLDER && mode != MainActivityMode.ALL_MESSAGES && mode != MainActivityMode.UNIFIED_INBOX) {
            NotificationPanel.hide(this, 934658);
        } else {
            if (mode == MainActivityMode.FOLDER && (folderInfo == null || !folderInfo.name.equals(account.getInboxFolderName()))) {
                NotificationPanel.hide(this, 934658);
            }
            String[] accountUuids = search.getSearchableAccountUuids(K9.app);
            List<Account> accounts = new ArrayList<Account>();
            for (String accountUuid : accountUuids) {
                Account account = Preferences.getInstance(K9.app).getAccount(accountUuid);
                if (account != null) {
                    accounts.add(account);
                }
            }

            ActionsListener listener = new ActionsListener() {
                @Override
                public void onChange(Account[] accounts, List<CommandManager.AccountChange> changes) {
                    if (MessageListFragment.this.isAdded() && MessageListFragment.this.getActivity() != null) {
                        MessageListFragment.this.getActivity().invalidateOptionsMenu();
                    }
                }
            };
            for (MessagingController controller : controllers) {
                controller.registerAccountsListener(accounts.toArray(new Account[0]), listener);
            }
        }
    }

    /**
     * Added in reloadMessages and removed in onPause.
     */
    private StorageManager.StorageListener storageListener = new StorageListenerImplementation(this);

    /**
     * Forwards added, removed and updated events to the message view fragment in the host when it
     * is present; other event types are not forwarded.
     */
    void dispatchMessageEvent(AMessageEvent event) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MessageView messageView = (MessageView) activity.getSupportFragmentManager().findFragmentById(R.id.message_list_message_view);
            if (messageView != null) {
                if (event instanceof MessageAddedEvent) {
                    messageView.onEventMainThread((MessageAddedEvent) event);
                } else if (event instanceof MessageRemovedEvent) {
                    messageView.onEventMainThread((MessageRemovedEvent) event);
                } else if (event instanceof MessageUpdatedEvent) {
                    messageView.onEventMainThread((MessageUpdatedEvent) event);
                }
            }
        }
    }

    /**
     * Any event is first forwarded to the message view on the UI thread. For an added message the
     * list update runs next, and when nothing is selected and the auto_show_new_message resource
     * is true, the first holder is opened and the list scrolls to the top.
     */
    public void onEventMainThread(final AMessageEvent event) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchMessageEvent(event);
                    if (event instanceof MessageAddedEvent) {
                        new MessageListFragment$16(MessageListFragment.this, event).run();

                        if (selectedCount == 0 && getResources().getBoolean(R.bool.auto_show_new_message)) {
                            List<MessageInfoHolder> messages = getMessageHolders();
                            if (messages != null && !messages.isEmpty()) {
                                openMessage(messages.get(0));
                                scrollToPosition(0);
                            }
                        }
                    }
                }
            });
        }
    }

    void scrollToPosition(int position) {
        // In a static two-pane layout the list scrolls smoothly to position + 1; otherwise it
        // jumps to the position.
        if (getResources().getBoolean(R.bool.is_static_two_pane)) {
            listView.smoothScrollToPosition(position + 1);
        } else {
            listView.setSelection(position);
        }
    }


    /**
     * The removal is applied to the list on the UI thread; while the fragment is detached the
     * event is dropped.
     */
    public void onEventMainThread(final MessageRemovedEvent event) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MessageListFragment$17(MessageListFragment.this, event).run();
                }
            });
        }
    }

    /**
     * The opened message is applied to the list on the UI thread; while the fragment is detached
     * the event is dropped.
     */
    public void onEventMainThread(final MessageOpenedEvent event) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MessageListFragment$18(MessageListFragment.this, event).run();
                }
            });
        }
    }

    /**
     * The update is applied to the list on the UI thread; while the fragment is detached the event
     * is dropped.
     */
    public void onEventMainThread(final MessageUpdatedEvent event) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new MessageListFragment$19(MessageListFragment.this, event).run();
                }
            });
        }
    }

    /**
     * Clears the opened message from the shared state and redraws the list; any error is logged
     * rather than thrown.
     */
    public void onEventMainThread(MessageClosedEvent event) {
        try {
            activityState.setMessageReference(null);
            adapter.notifyDataSetChanged();
        } catch (Exception error) {
            MLog.error(MLog.getTag(MessageView.class), "MessageClosedEvent error", error);
        }
    }
}
