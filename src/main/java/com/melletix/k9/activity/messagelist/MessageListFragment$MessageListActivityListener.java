/*
 * Receives messaging-controller callbacks for the message list fragment and turns them into UI
 * updates. Progress and folder-loading state go through the fragment's handler, and adapter rows
 * are added, changed or removed. Sync errors show notification panels keyed by numeric ids. Many
 * callbacks first check whether the event concerns the fragment's own account and folder
 * (isCurrentSearch), or, for loading callbacks, an all-accounts search with no folder. The
 * listener reads and writes fragment fields directly, including searchPending and
 * remainingSearchResults.
 */
package com.melletix.k9.activity.messagelist;

import android.support.v4.app.FragmentActivity;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.activity.ActivityListener;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.helper.AppIconBadgeInstaller;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.view.NotificationPanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.meldetro.securemail.R;

class MessageListFragment$MessageListActivityListener extends ActivityListener {
    final MessageListFragment fragment;
    /**
     * Time in ms of the previous onMessagesAdded batch. It starts at 0, so the first batch always
     * forces a refresh.
     */
    private long lastMessageLoadTime;

    MessageListFragment$MessageListActivityListener(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void updateAppIconBadge(Account account, String folderServerId, int badgeNum, Folder.FolderType folderType) {
        // Only HOLDS_MESSAGES folders reinstall the badge, and only while the fragment has an
        // activity.
        if (folderType.equals(Folder.FolderType.HOLDS_MESSAGES)) {
            FragmentActivity activity = fragment.getActivity();
            if (activity != null) {
                new AppIconBadgeInstaller(activity).install();
            }
        }
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onSyncError(Account account, Exception exception) {
        // Panels are shown only for MessagingException statuses 177 and 934660. Every exception
        // still reaches super.onSyncError.
        if (exception != null && exception instanceof MessagingException) {
            MessagingException mex = (MessagingException) exception;
            if (mex.getStatus() == 177) {
                NotificationPanel.showMessage(fragment, fragment.getString(R.string.account_setup_check_settings_error_too_many_devices), 934663);
            } else if (mex.getStatus() == 934660) {
                // Uses the fragment's account, not the callback's account. Example: 125,400 ms
                // left gives 125 s, shown as min "2" and sec "5". Once the deadline has passed the
                // value is negative: −5,000 ms gives "0" and "-5".
                long milis = fragment.account.getServiceUnavailableTimestamp() + fragment.account.getServiceUnavailableInterval() - System.currentTimeMillis();
                milis /= 1000;
                String min = String.valueOf(milis / 60);
                String sec = String.valueOf(milis % 60);
                NotificationPanel.showMessage(fragment, String.format(fragment.getString(R.string.account_setup_check_settings_error_eas_unavailable), min, sec), 934660);
            }
        }
        super.onSyncError(account, exception);
    }

    @Override
    public void onSyncStarted(Account account, String folderName) {
        // A new sync hides the panels with ids 934661, 934659 and 934660, which are the login,
        // host-connection and unavailable panels shown on failures. Panels 934663 and 934662 are
        // not hidden here.
        NotificationPanel.hide(fragment, 934661);
        NotificationPanel.hide(fragment, 934659);
        NotificationPanel.hide(fragment, 934660);
        // Progress is switched on in both branches. Only the fragment's own account and folder
        // also get a folder-loading mark.
        if (isCurrentSearch(account, folderName)) {
            fragment.handler.progress(true);
            fragment.handler.folderLoading(folderName, true);
        } else {
            fragment.handler.progress(true);
        }
        super.onSyncStarted(account, folderName);
    }

    @Override
    public void onSyncFinished(Account account, String folderName, int totalMessagesFetched, int newMessagesFetched) {
        // Progress is switched off in both branches. Only the current folder also has its loading
        // mark cleared and gets loadingFinished.
        if (isCurrentSearch(account, folderName)) {
            fragment.handler.progress(false);
            fragment.handler.folderLoading(folderName, false);
            fragment.handler.loadingFinished();
        } else {
            fragment.handler.progress(false);
        }

        super.onSyncFinished(account, folderName, totalMessagesFetched, newMessagesFetched);
    }

    @Override
    public void onSyncFailed(Account account, String folderName, String message) {
        // Panels are shown only while the fragment is added, because they use its resources. The
        // progress reset below runs either way.
        if (fragment.isAdded()) {
            // The message is matched by case-insensitive substring, and the first match wins. For
            // example, "Login to host failed" shows the connection panel, "Authentication failed"
            // shows the login panel with a settings click handler, and text with no match shows no
            // panel.
            if (containsIgnoreCase(message, "host")) {
                NotificationPanel.showMessage(fragment,
                        fragment.getString(R.string.notif_connection_failed_check_connection, account.getEmail()),
                        934659);
            } else if (containsIgnoreCase(message, "login")
                    || containsIgnoreCase(message, "user")
                    || containsIgnoreCase(message, "password")
                    || containsIgnoreCase(message, "auth")) {
                NotificationPanel.show(fragment,
                        fragment.getString(R.string.notif_login_failed_check_your_login_and_password, account.getEmail()),
                        new MessageListFragment$MessageListActivityListener$1(this, account),
                        934661);


            } else if (containsIgnoreCase(message, "too many simultaneous connections")) {
                NotificationPanel.showMessage(fragment,
                        fragment.getString(R.string.notif_connection_failed_too_many_connections, account.getEmail()),
                        934662);
            }
        }
        if (isCurrentSearch(account, folderName)) {
            fragment.handler.progress(false);
            fragment.handler.folderLoading(folderName, false);
            fragment.handler.loadingFinished();
        } else {
            fragment.handler.progress(false);
        }
        super.onSyncFailed(account, folderName, message);
    }

    /**
     * Both strings are lower-cased with the default locale. The haystack must be non-null, or
     * toLowerCase throws.
     */
    private boolean containsIgnoreCase(String haystack, String needle) {
        return haystack.toLowerCase().contains(needle.toLowerCase());
    }

    @Override
    public void onMessageReceived(Account account, String folderName, IMessage msg) {
        // The received message is wrapped as a one-element list and passed with the same flags
        // that onMessageQueued uses.
        fragment.handler.addOrUpdateMessages(account, folderName, Collections.singletonList(msg), true, false);
    }

    @Override
    public void onMessageChanged(Account account, String folder, IMessage message) {
        fragment.handler.changeMessage(message.getReference());
    }

    @Override
    public void onLoadingStarted(Account account, String folderName) {
        // && binds tighter than ||, so this tests (all-accounts search and no folder) or (account
        // equals the fragment's account). With a null account, it passes only for an all-accounts
        // search with no folder.
        if (fragment.search.searchesAllAccounts() && folderName == null || (account != null && account.equals(fragment.account))) {
            fragment.handler.progress(true);
            if (folderName != null) {
                fragment.handler.folderLoading(folderName, true);
            }
        }
    }

    @Override
    public void onLoadingStopped(Account account, String folderName, String startTime) {
        if (fragment.search.searchesAllAccounts() && folderName == null ||
                (account != null && account.equals(fragment.account))) {
            fragment.handler.loadingFinished();
            fragment.handler.progress(false);
            if (folderName != null) {
                fragment.handler.folderLoading(folderName, false);
            }
        }
        // searchPending is set true even when the event concerns another account.
        fragment.searchPending = true;
    }

    @Override
    public void onFolderListed(Account account, String folderName, int unread) {
        if (fragment.search.searchesAllAccounts() && folderName == null ||
                (account != null && account.equals(fragment.account))) {
            fragment.handler.loadingFinished();
            fragment.handler.progress(false);
            if (folderName != null) {
                fragment.handler.folderLoading(folderName, false);
            }
        }
        // notifyLoadingFinished runs for every listed folder, whatever its account, so the refresh
        // and delayed open follow each listing.
        notifyLoadingFinished();

        fragment.searchPending = true;
    }

    @Override
    public void onMessageUpdated(Account account, String folder, IMessage message) {
        fragment.handler.changeMessage(message.getReference());
    }

    @Override
    public void onMessagesAdded(Account account, String folderName, List<IMessage> messages) {
        long now = System.currentTimeMillis();
        // A batch arriving more than 1000 ms after the previous one forces a refresh. Example:
        // previous at 10,000 and now at 10,800 gives false, while now at 11,200 gives true. The
        // timestamp is updated after every batch, so batches that keep arriving under 1 s apart
        // never force one after the first.
        boolean forceRefresh = lastMessageLoadTime + 1000L < now;
        fragment.handler.addOrUpdateMessages(account, folderName, messages, false, forceRefresh);
        lastMessageLoadTime = now;
    }

    private void notifyLoadingFinished() {
        // The refresh is queued only while the fragment is attached. The delayed open is always
        // posted, and $3 checks attachment itself when it runs.
        if (fragment.isAdded() && fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new MessageListFragment$MessageListActivityListener$2(this));
        }
        MLog.debug(MLog.getTag(this), "loadingFinished realifinish");
        fragment.handler.postDelayed(new MessageListFragment$MessageListActivityListener$3(this), 300);
    }

    @Override
    public void onMessageQueued(Account account, String folderName, IMessage message) {
        fragment.handler.addOrUpdateMessages(account, folderName, Collections.singletonList(message), true, false);
    }

    @Override
    public void onMessageReferenceChanged(Account account, String origFolderName, String origUID, String newUID, String newFolderName) {
        // Both references use the account's getUuid() as accountUuid.
        MessageReference oldRef = new MessageReference();
        oldRef.accountUuid = account.getUuid();
        oldRef.folderName = origFolderName;
        oldRef.uid = origUID;

        MessageReference newRef = new MessageReference();
        newRef.accountUuid = account.getUuid();
        newRef.folderName = newFolderName;
        newRef.uid = newUID;
        fragment.handler.changeMessageReference(oldRef, newRef);
    }

    @Override
    public void onMessageRemoved(Account account, String folder, IMessage message) {

        MessageInfoHolder holder = null;

        // Linear scan that matches on uid and then folder name; it stops at the first match, so at
        // most one row is removed.
        for (int i = 0; i < fragment.adapter.messages.size(); i++) {
            MessageInfoHolder info = fragment.adapter.messages.get(i);
            if (info.message.getUid().equals(message.getUid())) {
                if (info.folder.name.equals(folder)) {
                    holder = info;
                    break;
                }
            }
        }

        if (holder != null) {
            fragment.adapter.removeMessages(Collections.singletonList(holder));
        }
    }

    @Override
    public void onRemoteSearchFailed(Account account, String folder, String err) {
        // Only a log line is posted; progress and footer are left as they are.
        fragment.handler.post(new MessageListFragment$MessageListActivityListener$4(this));
    }

    @Override
    public void onSearchLoadingStarted(Account account, String folder) {
        fragment.handler.progress(true);
        fragment.handler.updateFooter(fragment.getString(R.string.status_loading_more), true);
    }

    @Override
    public void onSearchResultsAppended(Account account, String folder, int count, List<IMessage> results) {
        fragment.handler.progress(false);
        fragment.handler.searchFinished();
        // The appended results are kept on the fragment as remainingSearchResults and also added
        // to the list below.
        fragment.remainingSearchResults = results;
        fragment.handler.updateFooter(fragment.getString(R.string.search_more_messages_fmt), false);
        fragment.handler.appendMessages(results, true, true);
    }

    @Override
    public void onSearchPageStarted(Account account, String folder, int page) {
        fragment.handler.progress(true);
    }

    /**
     * account must be non-null, since equals is called on it. Returns false if either folder name
     * is null.
     */
    private boolean isCurrentSearch(Account account, String folderName) {
        return account.equals(fragment.account) &&
                fragment.folderName != null && folderName != null && folderName.equals(fragment.folderName);
    }

    @Override
    public void onMessageAddedToPage(Account account, String folder, IMessage msg, int index, int total) {
        super.onMessageAddedToPage(account, folder, msg, index, total);
        // A one-element list is built because appendMessages takes a list.
        List<IMessage> msgs = new ArrayList<IMessage>();
        msgs.add(msg);
        fragment.handler.appendMessages(msgs, true, true);
    }

    @Override
    public void onMessageDeletedFromFolder(Account account, IMessage message) {
        // Reacts only while the fragment shows the outbox of the same account, comparing UUIDs
        // exactly and folder names case-insensitively. Unlike onMessageRemoved, the scan below
        // matches on uid alone.
        if (fragment.folderInfo != null && fragment.account != null &&
                account.getUuid().equals(fragment.account.getUuid()) &&
                fragment.folderName.equalsIgnoreCase(fragment.account.getOutboxFolderName())) {
            MessageInfoHolder holder = null;

            for (int i = 0; i < fragment.adapter.messages.size(); i++) {
                MessageInfoHolder info = fragment.adapter.messages.get(i);
                if (info.message.getUid().equals(message.getUid())) {
                    holder = info;
                    break;
                }
            }

            if (holder != null) {
                fragment.adapter.removeMessages(Collections.singletonList(holder));
            }
        }
    }


    @Override
    public void onAccountCleared(Account account) {
        super.onAccountCleared(account);
        // The adapter is notified immediately. The reload is queued on the UI thread only while
        // the fragment is attached.
        fragment.adapter.notifyListChanged();
        if (fragment.isAdded() && fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new MessageListFragment$MessageListActivityListener$5(this));
        }
    }

    @Override
    public void onFlagsChanged(List<IMessage> messages, Flag flag) {
        fragment.handler.flagsChanged(messages, flag);
    }
}
