/*
 * Shows the contacts of one account in a filterable list and keeps that list in step with the
 * account's sync activity. onCreate resolves the account from the UUID stored by newInstance,
 * onCreateView binds the views and the filter, and onActivityCreated starts the contacts loader,
 * builds the adapter and registers a listener with the account's EasContactsController. onDetach
 * removes that listener again. Loader results reach the adapter through onContactsLoaded. Sync
 * callbacks, moved onto the UI thread, drive a spinner in the action bar and trigger reloads.
 * onResume chooses between the unlock dialog and the trial bar.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.app.Activity;
import android.content.Intent;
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
import com.melletix.k9.activity.messagelist.IFragmentInteraction;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.EasContactsController;
import com.melletix.k9.mail.exchange.contacts.ContactsAdapter;
import com.melletix.k9.mail.exchange.contacts.ContactsLoader;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;
import com.melletix.k9.mail.store.exchange.data.Contact;

import java.util.List;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.lic.MSMLicenseManagementActivity;
import pl.meldetro.securephone.android.Utils;

public class ContactsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<List<Contact>>, IContactAction {
    private View trialBar;
    private ListView listView;
    private ProgressBar progressBar;
    private EditText filterText;
    ContactsAdapter adapter;
    /**
     * While true, the next onTextChanged is ignored and the flag is cleared. This class never sets
     * it to true, so every change filters, the first keystroke included.
     */
    boolean suppressFilter = false;
    /**
     * True from onCreateLoader until onContactsLoaded; lets onActivityCreated switch back to the
     * progress bar while a load is still running.
     */
    private boolean loading = false;
    private Account account;
    private ActionsListener actionsListener;
    /**
     * Assigned in onCreateLoader; onActivityCreated and reloadContacts call forceLoad on it right
     * after asking the LoaderManager for loader 0.
     */
    private Loader<List<Contact>> loader;
    private EasContactsController controller;
    MenuItem checkItem;
    ImageView progressImage;
    private LinearLayout progressLayout;
    /**
     * Set once onCreateOptionsMenu has built progressLayout and checkItem; until then setSyncing
     * only records the flag.
     */
    private boolean menuReady;
    /**
     * Current sync state, read when the menu is built and by the progress view's click handler,
     * and checked again by the delayed stop in setSyncing.
     */
    boolean syncing;
    private Animation spinnerAnimation;
    /**
     * Long-pressing the action-bar progress view shows a toast with the network preferences label;
     * returning true consumes the press so no click follows it.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            switch (v.getId()) {
                case R.id.actionbar_pb_linear_layuot:
                    Utils.showToastAdjusted(getActivity(), v, getString(R.string.network_preferences), Toast.LENGTH_SHORT);
                    break;
            }
            return true;
        }
    };

    /**
     * Only the account UUID goes into the arguments, read back in onCreate; enabling the options
     * menu makes onCreateOptionsMenu run.
     */
    public static ContactsFragment newInstance(String account) {
        ContactsFragment fragment = new ContactsFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("account_uuid", account);
        fragment.setArguments(bundle);
        fragment.setHasOptionsMenu(true);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.main_pane_contatcs, container, false);

        listView = (ListView) rootView.findViewById(R.id.contacts_list_view);
        progressBar = (ProgressBar) rootView.findViewById(R.id.contacts_list_view_progress);
        filterText = (EditText) rootView.findViewById(R.id.contact_list_view_filter);
        trialBar = rootView.findViewById(R.id.exchange_trial_bar);
        setupFilter();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is kept across configuration changes, so fields such as adapter, loader and
        // loading survive, and onActivityCreated reuses an existing adapter.
        setRetainInstance(true);
        String accountUUID = (String) getArguments().getSerializable("account_uuid");
        account = Preferences.getPreferences(getActivity()).getAccount(accountUUID);

    }

    @Override
    public void onResume() {
        super.onResume();
        ExchangeTrialHandler trialHandler = ExchangeTrialHandler.getInstance();
        // The unlock dialog is shown for an EAS account when Exchange is neither unlocked nor in
        // an active trial; in every other case a dialog that is showing is dismissed.
        if (account != null && account.supportsEas() && !trialHandler.isExchangeUnlocked() && !trialHandler.isTrialActive()) {
            trialHandler.showUnlockerDialog(getSherlockActivity(), account, true);
        } else {
            trialHandler.dismissUnlockerDialog(getSherlockActivity());
        }
        // The trial bar appears only while Exchange is locked and a trial is running; it shows the
        // remaining days through the trial_bar_text format, and a tap opens license management.
        if (account != null && !trialHandler.isExchangeUnlocked() && trialHandler.isTrialActive()) {
            trialBar.setVisibility(View.VISIBLE);
            trialBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MSMLicenseManagementActivity.start(getActivity());
                }
            });
            TextView trialCounterTv = (TextView) trialBar.findViewById(R.id.trialCounterTv);
            trialCounterTv.setText(String.format(getString(R.string.trial_bar_text), trialHandler.getRemainingTrialDays()));
        } else {
            trialBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader calls onCreateLoader when loader 0 does not exist yet, which assigns loader
        // and sets loading; forceLoad then starts the fetch.
        getLoaderManager().initLoader(0, null, this);
        loader.forceLoad();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int width = displaymetrics.widthPixels;
        // The screen width in pixels is passed to the adapter. An adapter kept from an earlier
        // view is reused, so its filter stays bound to the filterText it was built with.
        if (adapter == null) {
            adapter = new ContactsAdapter(getActivity(), width, filterText, account, this);
        }
        controller = K9.app.getEasContactsController(account);
        // Each callback posts its view work through runOnUiThread, and most of them skip that work
        // once the fragment is no longer added.
        actionsListener = new ActionsListener() {
            // True between onCancelled and onFinished; while set, onFolderStatsUpdated skips its
            // reload, so the list is reloaded once, in onFinished.
            private boolean busy = false;
            @Override
            public void onFolderRenamed(Account account, String oldName, String newName) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            setSyncing(false);
                        }
                    }
                });

            }

            @Override
            public void onCancelled() {
                busy = true;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSyncing(true);
                    }
                });
            }

            @Override
            public void onFinished() {
                busy = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setSyncing(false);
                        reloadContacts();
                    }
                });
            }

            @Override
            public void onFolderStatsUpdated(Account account, String name, int count, int unreadMessageCount) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            setSyncing(false);
                            if (!busy) {
                                reloadContacts();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFolderSyncStarted(Account account, String folder) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isAdded()) {
                            setSyncing(true);
                        }
                    }
                });
            }
        };
        // Registered here and removed in onDetach, so callbacks stop once the fragment leaves its
        // activity.
        controller.addListener(actionsListener);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        listView.setFastScrollEnabled(true);
        // The list is shown first; if the load started above is still running, showProgress swaps
        // it back to the progress bar.
        progressBar.setVisibility(View.GONE);
        if (loading) {
            showProgress(true);
        }
    }

    @Override
    public void onDetach() {
        controller.removeListener(actionsListener);
        super.onDetach();
    }

    @Override
    public Loader<List<Contact>> onCreateLoader(int id, Bundle args) {
        loading = true;
        loader = new ContactsLoader(getActivity(), account, args);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<Contact>> loader, List<Contact> data) {
        onContactsLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<List<Contact>> loader) {
    }

    /**
     * Hands the fresh list to the adapter and re-attaches it; showProgress(false) then also asks a
     * hosting MessageListActivity to refresh its list.
     */
    public void onContactsLoaded(Loader<List<Contact>> loader, List<Contact> data) {
        loading = false;
        adapter.setContacts(data);
        listView.setAdapter(adapter);
        listView.setVisibility(View.VISIBLE);
        listView.setFastScrollEnabled(true);
        showProgress(false);
    }
    private void setupFilter() {
        filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (suppressFilter) {
                    suppressFilter = false;
                } else {
                    // Every change filters the adapter by the whole current text.
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * restartLoader drops loader 0 and calls onCreateLoader again, so loader refers to the new
     * instance before forceLoad runs.
     */
    final void reloadContacts() {
        showProgress(true);
        getLoaderManager().restartLoader(0, null, this);
        loader.forceLoad();
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contacts_list_option, menu);
        checkItem = menu.findItem(R.id.check_contacts);
        // This progress view becomes the check item's action view; tapping it acts like selecting
        // that item unless a sync is running.
        progressLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pb_actionbar, null);
        if (progressLayout != null) {
            progressLayout.setOnLongClickListener(longClickListener);

            progressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!syncing) {
                        MenuItem menuItem = checkItem;
                        onOptionsItemSelected(menuItem);
                    }
                }
            });
            progressImage = (ImageView) progressLayout.findViewById(R.id.actionbar_pb);
            if (progressImage != null) {
                // Applies a sync state that setSyncing recorded before the menu existed.
                if (syncing) {
                    progressImage.startAnimation(getSpinnerAnimation());
                } else {
                    progressImage.clearAnimation();
                }
            }
            if (checkItem != null) {
                checkItem.setActionView(progressLayout);
            }
        }
        menuReady = true;
    }


    /**
     * Loaded on first use and then shared by every later start of the spinner.
     */
    public Animation getSpinnerAnimation() {
        if (spinnerAnimation == null) {
            spinnerAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.sb_spinner);
        }
        return spinnerAnimation;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // super is called for every item, but its result counts only for ids not handled here.
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.check_contacts:
                if (account.isServiceUnavailable()) {
                    // Seconds left in the unavailable window: with a 60000 ms interval and 15000
                    // ms elapsed since the timestamp, (60000 - 15000) / 1000 = 45, and integer
                    // division drops any fraction.
                    long interval = (account.getServiceUnavailableInterval() - (System.currentTimeMillis() - account.getServiceUnavailableTimestamp())) / 1000;
                    Toast.makeText(K9.app, "Service unavailable. Try again later (in " + interval + " seconds)", Toast.LENGTH_LONG).show();
                    break;
                }
                // Lists the folders with controller as the listener, then asks the controller to
                // sync every folder, passing a listener that overrides nothing.
                K9.app.getCommandManager(account.getUuid()).listFolders(account, true, null, controller);
                controller.syncAllFolders(new ActionsListener() {
                });
                break;
            case R.id.add_contact:
                EditContactActivity.start(this, account.getUuid());
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The progress bar and the list are shown alternately, never both at once.
     */
    private void showProgress(boolean show) {
        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            // Hiding progress also asks a hosting MessageListActivity to refresh its list through
            // IFragmentInteraction.
            if (getActivity() instanceof MessageListActivity) {
                ((IFragmentInteraction) getActivity()).refreshList();
            }
        }
    }

    /**
     * Starting a sync spins the spinner at once. Stopping clears it after 1000 ms only if no new
     * sync began in the meantime, so back-to-back syncs keep it spinning. Before the menu is built
     * only the flag is stored.
     */
    public void setSyncing(boolean syncing) {
        this.syncing = syncing;
        if (menuReady) {
            if (syncing) {
                progressImage.startAnimation(getSpinnerAnimation());
            } else {
                progressLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!ContactsFragment.this.syncing) {
                            progressImage.clearAnimation();
                        }
                    }
                }, 1000);
            }
            // progressLayout is set again as the check item's action view after every state
            // change.
            checkItem.setActionView(progressLayout);
        }
    }
    @Override
    public void refresh() {
        reloadContacts();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 10001 is handled here, and only a RESULT_OK reloads the list; every other
        // request goes to the superclass.
        if (requestCode == 10001) {
            if (resultCode == Activity.RESULT_OK) {
                reloadContacts();
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }
}
