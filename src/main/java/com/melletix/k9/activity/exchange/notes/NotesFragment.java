/*
 * Shows an account's Exchange notes in a filterable list and keeps the list current. A loader
 * fetches the notes into NotesAdapter, and the list shows that adapter directly or through a
 * swipe-to-delete ContextualUndoAdapter. refreshNotes restarts the loader after edits, deletes and
 * sync callbacks. A listener registered on the account's notes controller sets the syncing flag,
 * which drives a spinning action-bar item, and the loading flag decides whether the progress bar
 * or the list is shown. Because the instance is retained, the adapter and flags survive view
 * re-creation, and a background task reveals a warning panel when the server's protocol version is
 * below 14.0.
 */
package com.melletix.k9.activity.exchange.notes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.EasNotesController;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.notes.NotesAdapter;
import com.melletix.k9.mail.exchange.notes.NotesLoader;
import com.melletix.k9.mail.exchange.notes.row.ExchangeNoteElement;
import com.melletix.k9.mail.exchange.notes.row.INoteListElement;
import com.melletix.k9.mail.exchange.notes.row.NoteListElementType;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.haarman.listviewanimations.itemmanipulation.contextualundo.ContextualUndoAdapter;

import java.util.List;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.lic.MSMLicenseManagementActivity;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.android.Utils;

/**
 * Handles the loader callbacks, row clicks and INoteAction for the notes list. It expects to be
 * created through newInstance, since onCreate reads the account UUID from the arguments.
 */
public class NotesFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<Note>>, AdapterView.OnItemClickListener, INoteAction {

    private ListView notesListView;
    private ProgressBar progressBar;

    private EditText filterEditText;

    /**
     * Resolved in onCreate from the UUID argument. It can be null when the lookup finds no
     * account, which is why onResume checks it.
     */
    Account account;

    /**
     * Built once in onActivityCreated and kept across view re-creation because the instance is
     * retained.
     */
    NotesAdapter adapter;
    private ActionsListener actionsListener;
    /**
     * Set by onCreateLoader, which initLoader and restartLoader call before forceLoad reads this
     * field.
     */
    private Loader<List<Note>> loader;
    private EasNotesController controller;
    /**
     * Set in onCreateOptionsMenu, together with actionBarProgress and actionBarLayout; none of
     * them are valid until menuCreated is true.
     */
    MenuItem checkNotesItem;
    ImageView actionBarProgress;
    private LinearLayout actionBarLayout;

    TextView protocolNotSupportedPanel;

    private View trialBar;

    /**
     * Guards setSyncing, because the action-bar views it touches exist only after
     * onCreateOptionsMenu has run.
     */
    private boolean menuCreated;
    /**
     * True between a sync-start callback and its end callback. It blocks manual checks from the
     * action-bar item and picks the spinner state when the menu is rebuilt.
     */
    boolean syncing;
    private Animation spinnerAnimation;
    private ContextualUndoAdapter undoAdapter;
    /**
     * Read from the K9 settings in onActivityCreated; undoAdapter is non-null only when this is
     * true.
     */
    private boolean undoEnabled;

    /**
     * While true, the next text change is ignored and only clears this flag. It starts false, so
     * every change filters the adapter, the first keystroke included.
     */
    boolean skipFilter = false;
    /**
     * True from onCreateLoader until onNotesLoaded, so a re-created view can show the progress bar
     * for a load that is still running.
     */
    private boolean loading = false;

    /**
     * Stores the UUID under account_uuid, the key onCreate reads back, and enables the options
     * menu.
     */
    public static NotesFragment newInstance(String accountUuid) {
        NotesFragment fragment = new NotesFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("account_uuid", accountUuid);
        fragment.setArguments(bundle);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A protocol-version task starts on every view creation; its result can show the warning
        // panel but never hides it.
        View rootView = inflater.inflate(R.layout.main_pane_notes, container, false);

        notesListView = (ListView) rootView.findViewById(R.id.notes_list_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.notes_list_view_progress);
        protocolNotSupportedPanel = (TextView) rootView.findViewById(R.id.notes_synchro_protocol_not_supported_panel);
        filterEditText = (EditText) rootView.findViewById(R.id.note_list_view_filter);
        trialBar = rootView.findViewById(R.id.exchange_trial_bar);
        checkProtocolVersion();
        setupFilter();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, loader and flags when the activity is
        // re-created; onActivityCreated relies on this when it skips rebuilding a non-null
        // adapter.
        setRetainInstance(true);
        String uuid = (String) getArguments().getSerializable("account_uuid");
        account = Preferences.getPreferences(getActivity()).getAccount(uuid);
    }

    @Override
    public void onPause() {
        super.onPause();
        // undoAdapter exists only when undo is enabled; any pending swiped row is removed before
        // the fragment pauses.
        if (undoEnabled)
            undoAdapter.removePendingItem();
    }

    @Override
    public void onResume() {
        super.onResume();
        final ExchangeTrialHandler trialHandler = ExchangeTrialHandler.getInstance();
        // The unlock dialog appears for an EAS account that is neither unlocked nor in trial. In
        // every other case, including a null account, any dialog already shown is dismissed.
        if (account != null && account.supportsEas() && !trialHandler.isExchangeUnlocked() && !trialHandler.isTrialActive()) {
            trialHandler.showUnlockerDialog(getSherlockActivity(), account, true);
        } else {
            trialHandler.dismissUnlockerDialog(getSherlockActivity());
        }

        // The trial bar shows only while a trial runs on a locked install, and tapping it opens
        // license management.
        if (account != null && !trialHandler.isExchangeUnlocked() && trialHandler.isTrialActive()) {
            trialBar.setVisibility(View.VISIBLE);
            trialBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MSMLicenseManagementActivity.showLicenseManagement(getActivity());
                }
            });
            TextView trialCounterTv = (TextView) trialBar.findViewById(R.id.trialCounterTv);
            String msg = String.format(getString(R.string.trial_bar_text), trialHandler.getRemainingTrialDays());
            trialCounterTv.setText(msg);
        } else {
            trialBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Taps on list rows are routed to onItemClick.
        notesListView.setOnItemClickListener(this);

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader calls onCreateLoader only when no loader with id 0 exists yet, which also
        // sets loader and loading. forceLoad then starts the fetch at once.
        getLoaderManager().initLoader(0, null, this);
        loader.forceLoad();

        // The screen width in pixels is handed to the adapter, for example 1080 on a 1080x1920
        // display.
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        if (adapter == null)
            adapter = new NotesAdapter(getActivity(), width, filterEditText, account, this);

        controller = K9.app.getEasNotesController(account);
        // Each callback posts its view work through runOnUiThread. This listener keeps its own
        // loading flag, separate from the fragment's field of the same name: onCancelled sets it,
        // onFinished clears it, and while it is set onFolderStatsUpdated skips its refresh.
        actionsListener = new ActionsListener() {
            boolean loading = false;
            @Override
            public void onCancelled() {
                loading = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSyncing(true);
                    }
                });
            }

            @Override
            public void onFinished() {
                loading = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSyncing(false);
                        // A finished sync reloads the notes so the list shows what the sync
                        // stored.
                        refreshNotes();
                    }
                });
            }

            @Override
            public void onFolderSyncStarted(final Account account, final String folder) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The posted work may run after the fragment has been removed, in which
                        // case the views are left alone.
                        if (!isAdded()) {
                            return;
                        }
                        setSyncing(true);
                    }
                });
            }

            @Override
            public void onFolderStatsUpdated(Account account, String folder, int unreadMessageCount, int flaggedMessageCount) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        setSyncing(false);
                        // Skipped while the listener's own flag is set; in that case onFinished
                        // does the refresh instead.
                        if (!loading) {
                            refreshNotes();
                        }
                    }
                });
            }

            @Override
            public void onFolderRenamed(Account account, String getOldName, String newName) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) {
                            return;
                        }
                        setSyncing(false);
                    }
                });
            }
        };
        // Removed again in onDetach.
        controller.addListener(actionsListener);

        // The list is shown first and the progress bar hidden. If a load started by onCreateLoader
        // is still running, showProgress then swaps them back.
        notesListView.setVisibility(View.VISIBLE);
        notesListView.setFastScrollEnabled(true);
        progressBar.setVisibility(View.GONE);

        if (loading) {
            showProgress(true);
        }

        // With undo enabled, the list gets the wrapping undo adapter instead of the plain one.
        undoEnabled = K9.isUndoDeleteEnabled();
        if (undoEnabled) {
            setupUndoAdapter();
        } else {
            notesListView.setAdapter(adapter);
        }
    }

    @Override
    public void onDetach() {
        // Undoes the registration made in onActivityCreated, so the controller stops calling into
        // a detached fragment.
        controller.removeListener(actionsListener);
        super.onDetach();
    }

    @Override
    public Loader<List<Note>> onCreateLoader(int i, Bundle bundle) {
        // Runs for initLoader and restartLoader alike, and passes the null bundle through to
        // NotesLoader.
        loading = true;
        loader = new NotesLoader(getActivity(), account, bundle);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Note>> listLoader, List<Note> notes) {
        onNotesLoaded(listLoader, notes);
    }

    @Override
    public void onLoaderReset(Loader<List<Note>> listLoader) {
        // not used
    }

    /**
     * Hands the notes to the adapter and hides the progress bar, which also tells a hosting
     * MessageListActivity that the list has loaded.
     */
    public void onNotesLoaded(Loader<List<Note>> listLoader, List<Note> notes){
        loading = false;
        adapter.setNotes(notes);

        notesListView.setVisibility(View.VISIBLE);
        notesListView.setFastScrollEnabled(true);
        showProgress(false);
    }

    private void checkProtocolVersion() {
        new CheckSupportedProtocolVersionTask(this).execute();
    }

    private void setupFilter() {
        filterEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A skipped change is consumed without filtering, and the following change filters
                // again.
                if (skipFilter)
                    skipFilter = false;
                else
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * restartLoader drops the current loader and calls onCreateLoader, which replaces loader and
     * sets loading; forceLoad then starts the new loader. The progress bar stays up until
     * onNotesLoaded.
     */
    final void refreshNotes() {
        showProgress(true);
        getLoaderManager().restartLoader(0, null, this);
        loader.forceLoad();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.notes_list_option, menu);
        // Store a reference to the "check notes" toolbar item so later we can
        // start or stop a progress indicator for manual notes check
        checkNotesItem = menu.findItem(R.id.check_notes);
        // The action view is a layout holding a spinner image. A tap runs the same check as the
        // menu item unless a sync is running. The spinner state is restored from syncing because
        // the menu can be rebuilt in the middle of a sync.
        actionBarLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pb_actionbar, null);
        if (actionBarLayout != null) {
            actionBarLayout.setOnLongClickListener(longClickListener);
            actionBarLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!syncing)
                        onOptionsItemSelected(checkNotesItem);
                }
            });
            actionBarProgress = (ImageView) actionBarLayout.findViewById(R.id.actionbar_pb);
            if (actionBarProgress != null) {
                if (syncing) {
                    actionBarProgress.startAnimation(getSpinnerAnimation());
                } else {
                    actionBarProgress.clearAnimation();
                }
            }
            if (checkNotesItem != null) {
                checkNotesItem.setActionView(actionBarLayout);
            }
        }
        // From here on, setSyncing may use checkNotesItem, actionBarLayout and actionBarProgress.
        menuCreated = true;
    }
    /**
     * Loaded once on first use and reused for every later start.
     */
    public Animation getSpinnerAnimation() {
        if (spinnerAnimation == null)
            spinnerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sb_spinner);
        return spinnerAnimation;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {

            case R.id.check_notes:
                // While the service is marked unavailable, no sync starts and the toast shows the
                // seconds left. For example, an interval of 60000 ms with a start 15000 ms ago
                // gives (60000 - 15000) / 1000 = 45 seconds; integer division drops any fraction.
                if (account.isServiceUnavailable()) {
                    long started = account.getServiceUnavailableTimestamp();
                    long now = System.currentTimeMillis();
                    long interval = account.getServiceUnavailableInterval();
                    long diff = now - started;
                    long waitTime = (interval - diff)/1000;
                    Toast.makeText(K9.app, "Service unavailable. Try again later (in "+waitTime+" seconds)", Toast.LENGTH_LONG).show();
                } else {
                    // Folders are listed and all folders synchronized through the controller. The
                    // ActionsListener passed here is empty, so any spinner change comes through
                    // the listener registered in onActivityCreated.
                    K9.app.getCommandManager(account.getUuid()).listFolders(account, true, null, controller);
                    controller.synchronizeAllFolders(new ActionsListener(){});
                }
                break;

            case R.id.add_note:
                EditNoteActivity.start(this, account.getUuid());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows either the progress bar or the list, never both. Hiding the progress bar also notifies
     * MessageListActivity when it hosts this fragment.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            notesListView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            notesListView.setVisibility(View.VISIBLE);
            if (getActivity() instanceof MessageListActivity) {
                ((MessageListActivity) getActivity()).onListLoaded();
            }
        }
    }

    /**
     * Before the menu exists nothing visible changes, but syncing is still stored so
     * onCreateOptionsMenu can apply it. The spinner stops only after a 1000 ms delay, so a short
     * sync still shows it briefly. Setting the action view again re-attaches the layout to the
     * item.
     */
    public void setSyncing(boolean state) {
        syncing = state;
        if (menuCreated) {
            if (syncing) {
                actionBarProgress.startAnimation(getSpinnerAnimation());
            } else {
                actionBarLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        actionBarProgress.clearAnimation();
                    }
                }, 1000);

            }
            checkNotesItem.setActionView(actionBarLayout);
        }
    }

    /**
     * Consumes every long click, but only the action-bar layout, matched by its id, shows the
     * network_preferences toast.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            switch (v.getId()) {
                case R.id.actionbar_pb_linear_layuot:
                    String posText = getString(R.string.network_preferences);
                    Utils.showToastAdjusted(getActivity(), v, posText, Toast.LENGTH_SHORT);
                    break;
            }
            return true;
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 10002 with RESULT_OK reloads the notes; any other code goes to the
        // superclass.
        switch (requestCode) {
            case 10002:
                if (resultCode == Activity.RESULT_OK)
                    refreshNotes();
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void setupUndoAdapter() {
        // Wraps the note adapter so that a swiped row turns into an undo_row with its undo button;
        // the delete callback runs when the undo adapter commits the removal.
        undoAdapter = new ContextualUndoAdapter(adapter, R.layout.undo_row, R.id.undo_row_undobutton, 5000);
        undoAdapter.setAbsListView(notesListView);
        notesListView.setAdapter(undoAdapter);
        undoAdapter.setDeleteItemCallback(new ContextualUndoAdapter.DeleteItemCallback() {
            @Override
            public void deleteItem(int position) {
                INoteListElement element = adapter.getElement(position);
                // A position with no element is ignored.
                if (element == null)
                    return;
                if (deleteElement(element))
                    Toast.makeText(K9.app, R.string.contextual_delted, Toast.LENGTH_LONG).show();
                // The adapter is notified whether or not the save succeeded.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void archiveItem(int position) {
                // Archiving is handled exactly like deleting and uses the same text.
                deleteItem(position);
            }
        });
        undoAdapter.setUndoTextProvider(new ContextualUndoAdapter.UndoTextProvider() {
            @Override
            public String getDeletedText() {
                return getString(R.string.contextual_delted);
            }

            @Override
            public String getArchivedText() {
                return getDeletedText();
            }
        });
        undoAdapter.setSwipeFilter(new ContextualUndoAdapter.SwipeFilter() {
            @Override
            public boolean isSwipeable(int position) {
                // Only Exchange note rows can be swiped; rows of any other type stay fixed.
                return adapter.getElement(position).getViewType() == NoteListElementType.SECURE_MAIL_EXCHANGE_NOTE_ROW.ordinal();
            }
        });
    }
    /**
     * The cast assumes an Exchange note row. This returns false after a MessagingException, so
     * the caller's toast is shown only when the save succeeded.
     */
    private boolean deleteElement(INoteListElement element){
        try {
            ((ExchangeNoteElement) element).saveNote(getActivity(), account);
            // The notes reload only after a successful save; on an exception the list is left as
            // it is.
            refreshNotes();
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        INoteListElement absdlrw = adapter.getElement(position);
        // Only Exchange note rows open the editor; taps on any other row type do nothing.
        if (absdlrw.getViewType() == NoteListElementType.SECURE_MAIL_EXCHANGE_NOTE_ROW.ordinal())
            ((ExchangeNoteElement)absdlrw).openEditor(this, account.getUuid());
    }

    /**
     * Holds the fragment so it can read the account in the background and reach the warning panel
     * afterwards.
     */
    private static class CheckSupportedProtocolVersionTask extends AsyncTask<Void, Void, Double> {

        private final NotesFragment fragment;

        private CheckSupportedProtocolVersionTask(NotesFragment f) {fragment = f;}

        @Override
        protected Double doInBackground(Void... params) {
            Double responseVersion;
            try {
                // A MessagingException is treated as version 14.0, which does not trigger the
                // warning.
                responseVersion = fragment.account.getNotesStore().getProtocolVersion();
            } catch (MessagingException e) {
                responseVersion = 14.0;
            }
            return responseVersion;
        }

        @Override
        protected void onPostExecute(Double result) {
            showUnsupportedWarning(result);
        }

        protected void showUnsupportedWarning(final Double version) {
            // The panel appears only for a non-null version below 14.0, for example 12.1; a
            // version of 14.0 or higher, or null, changes nothing.
            if (version != null && version < 14.0) {
                fragment.protocolNotSupportedPanel.setVisibility(View.VISIBLE);
                fragment.protocolNotSupportedPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog's message has the version formatted into it, and its OK
                        // button only dismisses the dialog.
                        DialogBuilder.newBuilder(fragment.getActivity())
                                .setTitleText(fragment.getString(R.string.exchange_note_synchronization_not_supported_title))
                                .setMessageText(
                                        String.format(
                                                fragment.getString(R.string.exchange_note_synchronization_not_supported_message),
                                                version
                                        )
                                )
                                .setPositiveButton(fragment.getString(R.string.okay_action), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create().show();
                    }
                });
            }
        }
    }
}
