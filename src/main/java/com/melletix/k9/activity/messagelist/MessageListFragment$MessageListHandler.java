/*
 * Relays message-list events from other threads by posting Runnables to the main looper. Message
 * adds and flag changes go straight to the fragment's adapter even while paused. Progress, footer
 * and pull-to-refresh updates go through runOnUi, which drops them unless the handler is resumed,
 * has an activity and the fragment is added. setActivity must therefore be called before any of
 * those view updates can show.
 */
package com.melletix.k9.activity.messagelist;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * Carries the controller's events (which come on its threads) to the fragment's list and views on
 * the main thread. While paused, views are left alone; resume() shows the list as it is then.
 */
class MessageListFragment$MessageListHandler extends Handler {

    final MessageListFragment fragment;
    /**
     * Only tested for null in runOnUi; until it is set, every view update passed through there is
     * dropped.
     */
    private Activity activity;
    /**
     * Tested when a posted task runs, not when it is posted, so work queued before pause() is also
     * skipped if it runs afterwards.
     */
    private boolean paused;

    MessageListFragment$MessageListHandler(MessageListFragment fragment) {
        // Bound to the main looper whatever thread builds the handler, so every posted Runnable
        // runs on the UI thread.
        super(Looper.getMainLooper());
        this.fragment = fragment;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // The adapter may not exist yet. When it does, the redraw shows adds and flag changes that
        // reached it while paused, since those are posted without the pause check.
        if (fragment.adapter != null) {
            fragment.adapter.notifyListChanged();
        }
    }

    private void runOnUi(final Runnable runnable) {
        post(new Runnable() {
            @Override
            public void run() {
                // All three checks happen on the main thread at run time, so a fragment detached
                // in between gets nothing.
                if (!paused && activity != null && fragment.isAdded()) {
                    runnable.run();
                }
            }
        });
    }

    /**
     * isSearch: a message outside the shown folder is checked against the search before it is
     * listed. forceRefresh: the list is redrawn even when only new messages came.
     */
    public void addOrUpdateMessages(Account account, String folderName, List<IMessage> messages, boolean isSearch,
            boolean forceRefresh) {
        if (fragment.adapter == null || messages == null || messages.isEmpty()) {
            return;
        }
        // Holders are built on the caller's thread, so the main thread only merges them; each one
        // carries its message's account, folder and search flag.
        final List<MessageListFragment$MessageAccountFolderIsSearchHolder> holders =
                new ArrayList<MessageListFragment$MessageAccountFolderIsSearchHolder>();
        for (IMessage message : messages) {
            holders.add(new MessageListFragment$MessageAccountFolderIsSearchHolder(fragment, account, folderName, message,
                    isSearch));
        }
        final boolean refresh = forceRefresh;
        // Plain post rather than runOnUi: the adapter takes the messages even while paused, and
        // only the views wait for resume().
        post(new Runnable() {
            @Override
            public void run() {
                fragment.adapter.addOrUpdateMessages(holders);
                if (refresh) {
                    fragment.adapter.notifyListChanged();
                }
            }
        });
    }

    /**
     * Search results of the shown folder.
     */
    public void appendMessages(List<IMessage> messages, boolean isSearch, boolean forceRefresh) {
        // Every message is filed under the fragment's own account and folder name.
        addOrUpdateMessages(fragment.account, fragment.folderName, messages, isSearch, forceRefresh);
    }

    /**
     * The referenced message is read again and its row updated.
     */
    public void changeMessage(MessageReference reference) {
        // Looked up on the calling thread. A null message, or one without a folder, is dropped
        // silently.
        IMessage message = reference.retrieveMessage(K9.app);
        if (message != null && message.getFolder() != null) {
            // Both flags are false, so the row is merged without the extra notifyListChanged.
            addOrUpdateMessages(message.getFolder().getAccount(), message.getFolder().getName(),
                    Collections.singletonList(message), false, false);
        }
    }

    public void changeMessageReference(MessageReference oldReference, MessageReference newReference) {
        post(new MessageListFragment$MessageListHandler$2(this, oldReference, newReference));
    }

    public void flagsChanged(final List<IMessage> messages, final Flag flag) {
        post(new Runnable() {
            @Override
            public void run() {
                // Like message adds, this skips the pause check; only the adapter is tested.
                if (fragment.adapter != null) {
                    fragment.adapter.setMessageFlag(messages, flag);
                }
            }
        });
    }

    public void progress(final boolean progress) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                fragment.setRefreshing(progress);
            }
        });
    }

    public void setProgress(boolean progress) {
        progress(progress);
    }

    /**
     * Only the shown folder's footer tells of its loading.
     */
    public void folderLoading(String folderName, final boolean loading) {
        // Ignored when there is no folder info yet, when the name is null, or when another folder
        // is loading.
        if (fragment.folderInfo == null || folderName == null || !folderName.equals(fragment.folderInfo.name)) {
            return;
        }
        if (loading) {
            // Loading shows the loading-more text with a visible progress bar, through
            // updateFooter.
            updateFooter(fragment.getString(R.string.status_loading_more), true);
        } else {
            // When loading ends, the footer's bar is hidden. The fragment is then told the status
            // changed, keyed by the account UUID, or by null when there is no account.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (fragment.footerView != null) {
                        MessageListFragment$FooterViewHolder holder =
                                (MessageListFragment$FooterViewHolder) fragment.footerView.getTag();
                        if (holder != null) {
                            holder.progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                    fragment.onFolderStatusChanged(fragment.account == null ? null : fragment.account.getUuid(), false);
                }
            });
        }
    }

    public void updateFooter(String text, boolean progressVisible) {
        runOnUi(new MessageListFragment$MessageListHandler$1(this, text, progressVisible));
    }

    /**
     * Ends the pull to refresh the user started.
     */
    public void loadingFinished() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (fragment.pullToRefreshList != null) {
                    fragment.pullToRefreshList.onRefreshComplete();
                }
            }
        });
    }

    public void searchFinished() {
        // A finished search is handled as a finished load: it closes the pull-to-refresh.
        loadingFinished();
    }

    public void searchRemote() {
        // Called directly, not posted, so it runs on the caller's thread.
        fragment.searchRemote();
    }
}
