/*
 * Keeps one account's local store and its mail server in step and carries out the mail side of the
 * program for that account. Work is queued on the account's CommandManager as described runnables.
 * A sync runs synchronizeFolderNow, which first pushes the pending commands and then pulls the
 * server's messages and flags. Message lists and searches page through the local store under a
 * token kept in this controller's fields. Changes made here (flags, moves, copies, deletions, sent
 * mail) are applied locally at once and queued as pending commands with string-array arguments;
 * the processPending handlers later apply them on the server. Registered listeners, plus any
 * listener given with a call, hear each step.
 */
package com.melletix.k9.controller;

import android.app.Application;
import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.ActivityListener;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.helper.power.TracingPowerManager.TracingWakeLock;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import pl.meldetro.contrib.k9.mail.DownloadableBody;
import pl.meldetro.contrib.k9.mail.BodySource;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.IItem;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.ImapStore;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.mail.store.LocalStore.PendingCommand;
import com.melletix.k9.mail.transport.SmtpTransport;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.service.SleepService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Mail controller of one account: syncs its folders and messages between the server and the local
 * store, and sends the changes made in the program (flags, moves, copies, deletions, sent
 * messages) to the server as pending commands, which survive until the server took them.
 */
public class MessagingController extends AbstractController {
    /**
     * The names under which the pending commands queued here are stored; the argument layout each
     * handler reads is given on that handler below.
     */
    private static final String PENDING_COMMAND_APPEND = "com.melletix.k9.MessagingController.append";
    private static final String PENDING_COMMAND_SET_FLAG_BULK = "com.melletix.k9.MessagingController.setFlagBulk";
    private static final String PENDING_COMMAND_SET_FLAG = "com.melletix.k9.MessagingController.setFlag";
    private static final String PENDING_COMMAND_MARK_ALL_AS_READ = "com.melletix.k9.MessagingController.markAllAsRead";
    private static final String PENDING_COMMAND_MOVE_OR_COPY_BULK = "com.melletix.k9.MessagingController.moveOrCopyBulk";
    private static final String PENDING_COMMAND_EMPTY_TRASH = "com.melletix.k9.MessagingController.emptyTrash";
    private static final String PENDING_COMMAND_EXPUNGE = "com.melletix.k9.MessagingController.expunge";

    /** Uids of messages made here and not yet on the server start with this. */
    private static final String LOCAL_UID_PREFIX = "K9LOCAL:";

    /**
     * Shared by the controllers of every account and keyed by account uuid; see
     * getPendingDownloads.
     */
    private static final Map<String, Set<MessageReference>> pendingDownloads =
            new ConcurrentHashMap<String, Set<MessageReference>>();

    /**
     * Copy-on-write, so the many loops over it below walk a snapshot and are not disturbed by
     * listeners added or removed meanwhile.
     */
    private final Set<ActionsListener> listeners = new CopyOnWriteArraySet<ActionsListener>();

    /**
     * Fills the fields of AbstractController. The controller keeps no store of its own and asks
     * the account for its local and remote stores on each use.
     */
    public MessagingController(Application application, Account account) {
        this.application = application;
        this.account = account;
    }

    @Override
    public Set<? extends ActionsListener> getListeners() {
        return listeners;
    }

    @Override
    public Set<? extends ActionsListener> getListenersFor(ActionsListener listener) {
        // With no extra listener the live set itself is returned, so callers must only iterate it.
        if (listener == null) {
            return listeners;
        }
        // Otherwise this returns a copy with the listener added, so it hears this one call without
        // being registered; a listener that is already registered appears once, because the set
        // drops duplicates.
        Set<ActionsListener> result = new HashSet<ActionsListener>(listeners);
        result.add(listener);
        return result;
    }

    @Override
    public void addListener(ActionsListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ActionsListener listener) {
        listeners.remove(listener);
    }

    /**
     * The command queue of the account with the uuid.
     */
    public CommandManager getCommandManager(String accountUuid) {
        // Looked up through the application object on each call rather than kept in a field.
        return K9.app.getCommandManager(accountUuid);
    }

    private CommandManager commands() {
        return getCommandManager(account.getUuid());
    }

    /**
     * References of the messages whose full content is to be downloaded, per account.
     */
    public Set<MessageReference> getPendingDownloads(Account account) {
        // Locking the map makes the lookup and the insert one step, so two threads asking about a
        // new account get the same set; the set itself is concurrent and is then used without this
        // lock.
        synchronized (pendingDownloads) {
            Set<MessageReference> set = pendingDownloads.get(account.getUuid());
            if (set == null) {
                set = Collections.newSetFromMap(new ConcurrentHashMap<MessageReference, Boolean>());
                pendingDownloads.put(account.getUuid(), set);
            }
            return set;
        }
    }

    @Override
    public List<? extends Folder> getPersonalFolders(boolean forceListAll) throws MessagingException {
        return account.getLocalStore().getPersonalNamespaces(forceListAll);
    }

    // ---------------------------------------------------------------- sync

    /**
     * Queues a sync of the folder.
     */
    public void synchronizeFolder(final String folderName, final ActionsListener listener, Folder folder) {
        // Runs later on the command queue as a background command whose description names the
        // account and the folder.
        commands().enqueueBackground(new CommandDescription("com.melletix.k9.Command.synchronize",
                account.getUuid() + "/" + folderName), listener, new Runnable() {
            @Override
            public void run() {
                synchronizeFolderNow(folderName, listener);
            }
        }, ControllerType.MESSAGING_CONTROLLER);
    }

    public void synchronizeMailbox(String folderName, ActionsListener listener, Folder folder) {
        synchronizeFolder(folderName, listener, folder);
    }

    /**
     * Queues sending the outbox and a sync of every folder of the account.
     */
    public void checkMail(final ActionsListener listener) {
        // The send is queued first; background commands of equal priority come out in the order
        // they were queued, so the outbox goes before any folder sync.
        sendPendingMessages(account, listener);
        try {
            for (Folder folder : account.getLocalStore().getPersonalNamespaces(false)) {
                // The outbox is left out here: its messages go out through the send queued above,
                // not through a sync.
                if (!folder.getName().equals(account.getOutboxFolderName())) {
                    synchronizeFolder(folder.getName(), listener, null);
                }
            }
        } catch (MessagingException e) {
            // A failure while listing the folders stops any further syncs from being queued; the
            // syncs queued so far stay, and every listener hears the error.
            MLog.error(MLog.getTag(this), "Unable to check mail of " + account.getDescription(), e);
            for (ActionsListener l : getListenersFor(listener)) {
                l.onAccountError(account, e);
            }
        }
    }

    /**
     * Syncs the folder now, on the caller's thread: the pending commands go to the server first,
     * then the server's messages of the folder (the newest, up to the folder's visible limit) are
     * brought into the local store, local ones gone from the server are removed and the flags of
     * the rest follow the server.
     */
    @Override
    public void synchronizeFolderNow(final String folderName, final ActionsListener listener) {
        // Every listener hears the start before any work begins; ActivityListeners also receive
        // their own form of the event.
        for (ActionsListener l : getListenersFor(listener)) {
            l.onFolderSyncStarted(account, folderName);
            if (l instanceof ActivityListener) {
                ((ActivityListener) l).onSyncStarted(account, folderName);
            }
        }
        AbstractLocalMessageFolder localFolder = null;
        Folder remoteFolder = null;
        try {
            Exception commandFailure = null;
            try {
                // Pending commands go out first so that changes made here reach the server before
                // its state is read back; otherwise the flag comparison below would undo those
                // changes locally.
                commands().processPendingCommandsNow(account, null);
            } catch (Exception e) {
                MLog.error(MLog.getTag(this), "Failure processing commands, still syncing: " + e.getMessage());
                // A command failure does not stop the sync; it is kept and reported once the
                // folder itself has been synced.
                commandFailure = e;
            }
            LocalStore localStore = account.getLocalStore();
            localFolder = localStore.getFolder(folderName);
            localFolder.open(OpenMode.READ_WRITE);
            // The server folder is found by the local folder's remote name, which can differ from
            // the local name.
            remoteFolder = account.getRemoteStore().getFolder(localFolder.getRemoteName());
            // If the server lacks the folder, the sync is reported as finished with no messages
            // and the local folder is left as it is; the finally block still closes the folders.
            if (!remoteFolder.exists()) {
                for (ActionsListener l : getListenersFor(listener)) {
                    l.onFolderSyncFinished(account, folderName);
                    if (l instanceof ActivityListener) {
                        ((ActivityListener) l).onSyncFinished(account, folderName, 0, 0);
                    }
                }
                return;
            }
            remoteFolder.open(OpenMode.READ_WRITE);

            IMessage[] remoteMessages;
            List<IMessage> newMessages = new ArrayList<IMessage>();
            // Exchange folders hand over deltas, which syncChanges handles; other stores are read
            // as a window of the newest messages.
            if (remoteFolder instanceof EasAbstractFolder) {
                remoteMessages = syncChanges(remoteFolder, localFolder, newMessages, listener);
                // the lists shown add the new ones, as for the other stores
                for (IMessage message : newMessages) {
                    IMessage stored = localFolder.getMessage(message.getUid());
                    for (ActionsListener l : getListenersFor(listener)) {
                        l.onMessageAdded(account, folderName, stored);
                        if (l instanceof ActivityListener) {
                            ((ActivityListener) l).onMessageReceived(account, folderName, stored);
                        }
                    }
                }
            } else {
                int remoteCount = remoteFolder.getMessageCount();
                int visibleLimit = localFolder.getVisibleLimit();
                // The window holds the newest visibleLimit messages by 1-based position. With 120
                // on the server and a limit of 25, start is max(1, 96) = 96, so messages 96 to 120
                // are fetched. A limit of 0 or less, or a folder with fewer messages than the
                // limit, starts at 1.
                int start = visibleLimit > 0 ? Math.max(1, remoteCount - visibleLimit + 1) : 1;
                // An empty server folder asks for no range at all.
                remoteMessages = remoteCount > 0
                        ? remoteFolder.getMessages(start, remoteCount, null, null) : new IMessage[0];
                for (ActionsListener l : getListenersFor(listener)) {
                    l.onFolderMessagesListed(account, folderName, remoteMessages.length, remoteCount);
                }

                // Keyed by uid for the deletion check below; the linked map keeps the server's
                // order.
                Map<String, IMessage> remoteByUid = new LinkedHashMap<String, IMessage>();
                for (IMessage message : remoteMessages) {
                    remoteByUid.put(message.getUid(), message);
                }

                // local messages no longer on the server
                for (IMessage local : localFolder.getMessages(null, true)) {
                    String uid = local.getUid();
                    // Messages under the local uid prefix are kept, because they are not on the
                    // server yet or are waiting for a moved message's new uid. Only the fetched
                    // window counts as present, so a stored message older than the window is
                    // removed as well.
                    if (!uid.startsWith(LOCAL_UID_PREFIX) && !remoteByUid.containsKey(uid)) {
                        ((LocalStore.LocalMessage) local).destroyRecord();
                        for (ActionsListener l : getListenersFor(listener)) {
                            l.onMessageDeleted(account, folderName, local);
                        }
                    }
                }

                // Splits the server messages by whether the local store already has the uid: new
                // ones are fetched whole, known ones only for their flags.
                List<IMessage> known = new ArrayList<IMessage>();
                for (IMessage remote : remoteMessages) {
                    if (localFolder.getMessage(remote.getUid()) == null) {
                        newMessages.add(remote);
                    } else {
                        known.add(remote);
                    }
                }

                int progress = 0;
                if (!newMessages.isEmpty()) {
                    IMessage[] fresh = newMessages.toArray(new IMessage[newMessages.size()]);
                    // One fetch brings the bodies of all the new messages; each is then stored on
                    // its own, so listeners see progress message by message.
                    remoteFolder.fetch(fresh, bodyProfile(), null);
                    for (IMessage message : fresh) {
                        localFolder.appendMessages(new IMessage[] {message});
                        IMessage stored = localFolder.getMessage(message.getUid());
                        // The stored copy is marked fully downloaded because its body came with
                        // the fetch.
                        stored.setFlag(Flag.X_DOWNLOADED_FULL, true);
                        progress++;
                        for (ActionsListener l : getListenersFor(listener)) {
                            // Progress counts only the new messages, for example 3 of 7.
                            l.onMessageSyncProgress(account, folderName, progress, fresh.length);
                            l.onMessageAdded(account, folderName, stored);
                            if (l instanceof ActivityListener) {
                                ((ActivityListener) l).onMessageReceived(account, folderName, stored);
                            }
                        }
                    }
                }

                if (!known.isEmpty()) {
                    IMessage[] existing = known.toArray(new IMessage[known.size()]);
                    // Fetched with an empty profile; only the flags are compared below.
                    remoteFolder.fetch(existing, new FetchProfile(), null);
                    for (IMessage remote : existing) {
                        IMessage local = localFolder.getMessage(remote.getUid());
                        // A message deleted here is left alone, so the server's flags do not
                        // overwrite a deletion that is still on its way to the server.
                        if (local.isFlagSet(Flag.DELETED)) {
                            continue;
                        }
                        boolean changed = false;
                        // Only the flags that the server keeps permanently are compared, and the
                        // server wins on each one that differs.
                        for (Flag flag : remoteFolder.getPermanentFlags()) {
                            if (remote.isFlagSet(flag) != local.isFlagSet(flag)) {
                                local.setFlag(flag, remote.isFlagSet(flag));
                                changed = true;
                            }
                        }
                        // Listeners hear only of messages whose flags actually changed.
                        if (changed) {
                            for (ActionsListener l : getListenersFor(listener)) {
                                l.onMessageSynced(account, folderName, local);
                            }
                        }
                    }
                }

            }

            // Both paths reach this point: the check time is recorded and the folder's status is
            // cleared before any command failure sets it again below.
            localFolder.setLastChecked(System.currentTimeMillis());
            localFolder.setStatus(null);
            for (ActionsListener l : getListenersFor(listener)) {
                l.onFolderStatsUpdated(account, folderName, localFolder.getUnreadMessageCount(),
                        localFolder.getFlaggedMessageCount());
            }
            // A command failure from before the sync is reported now, after the stats, as the
            // folder's status and as a failed sync; the finished event is still sent below.
            if (commandFailure != null) {
                String rootCause = getRootCauseMessage(commandFailure);
                localFolder.setStatus(rootCause);
                for (ActionsListener l : getListenersFor(listener)) {
                    l.onFolderSyncFailed(account, folderName, rootCause);
                }
            }
            // New-mail notification covers the inbox only, compared ignoring case, and counts the
            // new unread messages: 5 new with 2 already read passes the first unread message and a
            // count of 3.
            if (folderName.equalsIgnoreCase(account.getInboxFolderName())) {
                List<IMessage> unread = new ArrayList<IMessage>();
                for (IMessage message : newMessages) {
                    if (!message.isFlagSet(Flag.SEEN)) {
                        unread.add(message);
                    }
                }
                if (!unread.isEmpty()) {
                    CommandManagerUtils.notifyNewMail(account, folderName, unread.get(0), unread.size());
                }
            }
            MLog.info(MLog.getTag(this), "Done synchronizing folder " + account.getDescription() + ":" + folderName
                    + " with " + newMessages.size() + " new messages");
            for (ActionsListener l : getListenersFor(listener)) {
                l.onFolderSyncFinished(account, folderName);
                if (l instanceof ActivityListener) {
                    ((ActivityListener) l).onSyncFinished(account, folderName, remoteMessages.length, newMessages.size());
                }
            }
        } catch (Exception e) {
            // Any failure, including one while opening either folder, ends the sync here. The root
            // cause becomes the folder's status, and every listener hears the failure in each form
            // it accepts.
            MLog.error(MLog.getTag(this), "synchronizeMailbox", e);
            String rootCause = getRootCauseMessage(e);
            if (localFolder != null) {
                // Setting the status can itself fail; that failure is only logged, so the
                // listeners still hear of the sync failure.
                try {
                    localFolder.setStatus(rootCause);
                } catch (MessagingException me) {
                    MLog.error(MLog.getTag(this), "Could not set last checked on folder", me);
                }
            }
            for (ActionsListener l : getListenersFor(listener)) {
                l.onFolderSyncFailed(account, folderName, rootCause);
                if (l instanceof MessagingListener) {
                    ((MessagingListener) l).folderError(account, folderName, e);
                }
                if (l instanceof ActivityListener) {
                    ((ActivityListener) l).onSyncFailed(account, folderName, rootCause);
                }
            }
        } finally {
            // Both folders are closed on every path, the early return included; either may still
            // be null when the failure came before it was set.
            CommandManagerUtils.closeFolder(remoteFolder);
            CommandManagerUtils.closeFolder(localFolder);
        }
    }

    /**
     * An Exchange folder hands over only what changed since its last sync: new messages whole, and
     * for the others their flags or their deletion (X_DELTA_ONLY), which the listeners hear of.
     * Returns what it handed over.
     */
    private IMessage[] syncChanges(Folder remoteFolder, AbstractLocalMessageFolder localFolder,
            List<IMessage> newMessages, ActionsListener listener) throws MessagingException {
        // One call returns the items that the server reports as changed.
        IMessage[] changes = remoteFolder.getMessages((MessageRetrievalListener) null);
        for (IMessage remote : changes) {
            IMessage local = localFolder.getMessage(remote.getUid());
            // A whole item, one without X_DELTA_ONLY, is stored and counted among the new messages
            // whether or not a local copy already exists.
            if (!remote.isFlagSet(Flag.X_DELTA_ONLY)) {
                localFolder.appendMessages(new IMessage[] {remote});
                localFolder.getMessage(remote.getUid()).setFlag(Flag.X_DOWNLOADED_FULL, true);
                newMessages.add(remote);
            } else if (local != null && remote.isFlagSet(Flag.DELETED)) {
                ((LocalStore.LocalMessage) local).destroyRecord();
                for (ActionsListener l : getListenersFor(listener)) {
                    l.onMessageDeleted(account, localFolder.getName(), local);
                }
            } else if (local != null) {
                // A delta touches SEEN only when it carries SEEN or X_SEEN_UNSET: SEEN sets the
                // flag, X_SEEN_UNSET alone clears it, and neither leaves it unchanged. FLAGGED
                // works the same way with X_FLAGGED_UNSET.
                if (remote.isFlagSet(Flag.SEEN) || remote.isFlagSet(Flag.X_SEEN_UNSET)) {
                    local.setFlag(Flag.SEEN, remote.isFlagSet(Flag.SEEN));
                }
                if (remote.isFlagSet(Flag.FLAGGED) || remote.isFlagSet(Flag.X_FLAGGED_UNSET)) {
                    local.setFlag(Flag.FLAGGED, remote.isFlagSet(Flag.FLAGGED));
                }
                // Listeners hear of every delta applied, whether it changed anything or not; a
                // delta for a message not stored here is dropped.
                for (ActionsListener l : getListenersFor(listener)) {
                    l.onMessageSynced(account, localFolder.getName(), local);
                }
            }
        }
        // Returns all the changes, deltas included, so the caller's count of messages seen covers
        // them too.
        return changes;
    }

    // ---------------------------------------------------------------- message list

    /** Token of the latest paged load of the message list; -1 before the first. */
    private volatile int listenerToken = -1;
    /**
     * The source of new tokens; only beginPage touches it, under the object lock.
     */
    private int lastListenerToken = -1;
    /** How many messages the loads under the current token gave so far. */
    private int loadedCount;
    /** Whether the last page came full, so the list may ask for the next one. */
    private volatile boolean syncing;
    /** Uid of the last message of the last page; binding its row asks for the next page. */
    private volatile String syncingMessageUid;

    public int getListenerToken() {
        return listenerToken;
    }

    public boolean isSyncing() {
        return syncing;
    }

    public String getSyncingMessageUid() {
        return syncingMessageUid;
    }

    /**
     * The number of messages already given under the token; a token other than the current one
     * (-1 too) starts a new series of pages.
     */
    private synchronized int beginPage(int token) {
        // A negative token, or one from an earlier series, starts over. A first call with -1 makes
        // the token 0 and the offset 0; a later call with 0 continues from loadedCount.
        if (token < 0 || token != listenerToken) {
            listenerToken = ++lastListenerToken;
            loadedCount = 0;
        }
        return loadedCount;
    }

    /**
     * Example: offset 20 and 20 messages with limit 20 give a loadedCount of 40 and syncing true,
     * while 13 messages would set syncing false. A load with no limit never sets syncing.
     */
    private synchronized void endPage(int offset, IMessage[] page, int limit) {
        loadedCount = offset + page.length;
        syncing = limit > 0 && page.length == limit;
        // An empty page clears the uid.
        syncingMessageUid = page.length > 0 ? page[page.length - 1].getUid() : null;
    }

    /**
     * Wraps the work as a command of this controller, with no listener attached, in the foreground
     * or the background as asked.
     */
    private void enqueue(String command, String target, boolean foreground, Runnable runnable) {
        CommandDescription desc = new CommandDescription(command, account.getUuid() + "/" + target);
        if (foreground) {
            commands().enqueueForeground(desc, null, runnable, ControllerType.MESSAGING_CONTROLLER);
        } else {
            commands().enqueueBackground(desc, null, runnable, ControllerType.MESSAGING_CONTROLLER);
        }
    }

    /**
     * Lists the folder's local messages, newest (unread first when asked) first: the first
     * {@code limit} (all when limit is 0 or less) for token -1, else the next ones under the token.
     */
    public void listLocalMessages(String folderName, ActionsListener listener, int limit, int token,
            boolean unreadFirst) {
        // Public listing calls run in the foreground.
        listLocalMessages(folderName, Collections.singleton(listener), limit, token, unreadFirst, true);
    }

    private void listLocalMessages(final String folderName, final Collection<? extends ActionsListener> targets,
            final int limit, final int token, final boolean unreadFirst, boolean foreground) {
        enqueue("com.melletix.k9.Command.listLocalMessages", folderName, foreground, new Runnable() {
            @Override
            public void run() {
                listLocalMessagesNow(folderName, targets, limit, token, unreadFirst);
            }
        });
    }

    private void listLocalMessagesNow(String folderName, Collection<? extends ActionsListener> targets, int limit,
            int token, boolean unreadFirst) {
        for (ActionsListener l : targets) {
            if (l instanceof ActivityListener) {
                ((ActivityListener) l).onLoadingStarted(account, folderName);
            }
        }
        AbstractLocalMessageFolder localFolder = null;
        try {
            // The offset is the number of messages already given under the token, and the page
            // starts right after it.
            int offset = beginPage(token);
            localFolder = account.getLocalStore().getFolder(folderName);
            localFolder.open(OpenMode.READ_WRITE);
            // Positions are 1-based and inclusive: offset 20 with limit 20 asks for 21 to 40, and
            // no limit asks up to Integer.MAX_VALUE.
            IMessage[] page = localFolder.getMessagesWithUnreadFirst(offset + 1,
                    limit > 0 ? offset + limit : Integer.MAX_VALUE, null, unreadFirst, null);
            // Recorded before the listeners hear of the page, so a list that asks for the next
            // page at once sees the new count.
            endPage(offset, page, limit);
            List<IMessage> messages = Arrays.asList(page);
            // The unread count of the whole folder, not of the page.
            int unread = localFolder.getUnreadMessageCount();
            for (ActionsListener l : targets) {
                // Only ActivityListeners hear the page; other listeners get nothing when the load
                // succeeds.
                if (l instanceof ActivityListener) {
                    ((ActivityListener) l).onMessagesAdded(account, folderName, messages);
                    ((ActivityListener) l).onFolderListed(account, folderName, unread);
                }
            }
        } catch (Exception e) {
            loadFailed(folderName, targets, e);
        } finally {
            CommandManagerUtils.closeFolder(localFolder);
        }
    }

    /**
     * Errors reach MessagingListeners as folder errors and stop the loading display of
     * ActivityListeners, with no message given.
     */
    private void loadFailed(String folderName, Collection<? extends ActionsListener> targets, Exception e) {
        MLog.error(MLog.getTag(this), "Unable to load the messages of " + folderName, e);
        for (ActionsListener l : targets) {
            if (l instanceof MessagingListener) {
                ((MessagingListener) l).folderError(account, folderName, e);
            }
            if (l instanceof ActivityListener) {
                ((ActivityListener) l).onLoadingStopped(account, folderName, null);
            }
        }
    }

    /**
     * Searches this account's local messages now, paged as {@link #listLocalMessages}, and
     * returns them too.
     */
    public List<IMessage> searchLocalMessages(LocalSearch search, ActionsListener listener, int limit, int token,
            boolean unreadFirst) {
        // Runs on the caller's thread without queuing; the listener is required, because it hears
        // every folder's matches.
        return searchLocalMessagesNow(search, listener, limit, token, unreadFirst, false);
    }

    /**
     * Searches again every message given under the token and the next page, so the listener
     * hears which of them (still) match.
     */
    public void searchMessages(LocalSearch search, ActionsListener listener, int limit, int token,
            boolean unreadFirst) {
        // Queued, and fromStart makes it search again from the first message.
        searchLocalMessages(search, listener, limit, token, unreadFirst, true);
    }

    private void searchLocalMessages(final LocalSearch search, final ActionsListener listener, final int limit,
            final int token, final boolean unreadFirst, final boolean fromStart) {
        // The target records fromStart, so the two kinds of search get different descriptions.
        enqueue("com.melletix.k9.Command.searchLocalMessages", "search/" + fromStart, true,
                new Runnable() {
                    @Override
                    public void run() {
                        searchLocalMessagesNow(search, listener, limit, token, unreadFirst, fromStart);
                    }
                });
    }

    private List<IMessage> searchLocalMessagesNow(LocalSearch search, ActionsListener listener, int limit, int token,
            boolean unreadFirst, boolean fromStart) {
        ActivityListener activityListener = listener instanceof ActivityListener ? (ActivityListener) listener : null;
        if (activityListener != null) {
            activityListener.onLoadingStarted(account, null);
        }
        try {
            int offset = beginPage(token);
            // fromStart searches from 0 up to the end of the next page: offset 40 with limit 20
            // gives first 0 and count 60. Otherwise first is the offset and count is the limit,
            // and no limit gives a count of -1.
            int first = fromStart ? 0 : offset;
            int count = limit > 0 ? offset - first + limit : -1;
            IMessage[] found = account.getLocalStore().searchForMessages(null, search, first, count, unreadFirst);
            // The paging state follows the rows asked for, so a search again from 0 leaves
            // loadedCount at what it found.
            endPage(first, found, count);
            int unread = 0;
            // Results go out per folder, in the order each folder was first met; the unread count
            // covers all of them.
            for (Map.Entry<String, List<IMessage>> entry : byFolder(found).entrySet()) {
                listener.onSearchVerified(account, entry.getKey(), entry.getValue());
                if (activityListener != null) {
                    activityListener.onMessagesAdded(account, entry.getKey(), entry.getValue());
                }
                for (IMessage message : entry.getValue()) {
                    if (!message.isFlagSet(Flag.SEEN)) {
                        unread++;
                    }
                }
            }
            if (activityListener != null) {
                activityListener.onFolderListed(account, null, unread);
            }
            return Arrays.asList(found);
        } catch (Exception e) {
            // On failure the listener is told with no folder name, and an empty list is returned.
            loadFailed(null, Collections.singleton(listener), e);
            return Collections.emptyList();
        }
    }

    /**
     * Queues a sync of the folder, then lists its next page of local messages under the token.
     */
    public void synchronizeFolder(String folderName, ActionsListener listener, int limit, int token,
            boolean unreadFirst) {
        // Both are background commands queued in this order, so the listing runs after the sync
        // and shows what the sync brought.
        synchronizeFolder(folderName, listener, (Folder) null);
        listLocalMessages(folderName, Collections.singleton(listener), limit, token, unreadFirst, false);
    }

    /**
     * Lists the folder's next page of local messages to the listener and the given listeners.
     */
    public void loadMoreMessages(String folderName, ActionsListener listener, int limit,
            Set<? extends ActionsListener> others, boolean unreadFirst) {
        Set<ActionsListener> targets = new HashSet<ActionsListener>(others);
        targets.add(listener);
        // Passes the current token, so the load continues the series instead of starting again.
        listLocalMessages(folderName, targets, limit, listenerToken, unreadFirst, true);
    }

    /**
     * Keeps one more screen of the server's messages of the folder and syncs it.
     */
    public void loadMoreMessages(final String folderName, final ActionsListener listener) {
        enqueue("com.melletix.k9.Command.loadMoreMessages", folderName, true, new Runnable() {
            @Override
            public void run() {
                AbstractLocalMessageFolder localFolder = null;
                try {
                    localFolder = account.getLocalStore().getFolder(folderName);
                    localFolder.open(OpenMode.READ_WRITE);
                    // Widens the window by one screen: a limit of 25 with a display count of 25
                    // becomes 50, so the sync below fetches the newest 50. A failure here is
                    // logged, and the sync still runs with the old window.
                    localFolder.setVisibleLimit(localFolder.getVisibleLimit() + account.getDisplayCount());
                } catch (MessagingException e) {
                    MLog.error(MLog.getTag(this), "Unable to raise the visible limit of " + folderName, e);
                } finally {
                    CommandManagerUtils.closeFolder(localFolder);
                }
                // Runs inside this command on the queue's thread, not as a second queued command.
                synchronizeFolderNow(folderName, listener);
            }
        });
    }

    /**
     * Brings the folder up to date with the server.
     */
    public void openFolder(String folderName, ActionsListener listener) {
        synchronizeFolder(folderName, listener, (Folder) null);
    }

    /**
     * Hands the listener a further page of remote search results.
     */
    public void loadSearchResults(String folderName, List<IMessage> messages, ActionsListener listener) {
        if (listener instanceof ActivityListener) {
            // Positions are 1-based with the total: 3 messages give 1 of 3, 2 of 3 and 3 of 3.
            // Listeners of other types hear nothing.
            for (int i = 0; i < messages.size(); i++) {
                ((ActivityListener) listener).onMessageAddedToPage(account, folderName, messages.get(i), i + 1,
                        messages.size());
            }
        }
    }

    /**
     * Searches the folders as the server holds them: each is synced, then searched locally.
     */
    public void searchRemoteMessages(String accountUuid, final List<String> folderNames, final LocalSearch search,
            final ActionsListener listener) {
        enqueue("com.melletix.k9.Command.searchRemoteMessages", "search", false, new Runnable() {
            @Override
            public void run() {
                ActivityListener activityListener =
                        listener instanceof ActivityListener ? (ActivityListener) listener : null;
                // The folders are handled one after another inside a single background command.
                for (String folderName : folderNames) {
                    if (activityListener != null) {
                        activityListener.onSearchLoadingStarted(account, folderName);
                    }
                    // A failed sync is reported by the sync itself; the local search still runs on
                    // whatever the store holds.
                    synchronizeFolderNow(folderName, listener);
                    // A copy is narrowed to this folder, so the caller's search stays unchanged
                    // for the folders that follow.
                    LocalSearch folderSearch = search.copy();
                    folderSearch.setSearchableFolders(Collections.singletonList(folderName));
                    try {
                        // Asks with -1 for both bounds rather than for a page.
                        IMessage[] found = account.getLocalStore().searchForMessages(null, folderSearch, -1, -1, false);
                        if (activityListener != null) {
                            activityListener.onSearchResultsAppended(account, folderName, found.length,
                                    new ArrayList<IMessage>(Arrays.asList(found)));
                        }
                    } catch (Exception e) {
                        MLog.error(MLog.getTag(this), "Remote search of " + folderName + " failed", e);
                        if (activityListener != null) {
                            activityListener.onRemoteSearchFailed(account, folderName, getRootCauseMessage(e));
                        }
                    }
                }
            }
        });
    }

    /**
     * The listener hears of each change of one of the accounts.
     */
    public void registerAccountsListener(final Account[] accounts, final ActionsListener listener) {
        // A list view over the array, so contains can check membership by equals.
        final List<Account> watched = Arrays.asList(accounts);
        // An anonymous listener is registered on this controller, so only changes this controller
        // reports reach it; each is passed on as a one-element change list together with the full
        // array.
        addListener(new ActionsListener() {
            @Override
            public void onAccountChanged(Account changed) {
                if (watched.contains(changed)) {
                    listener.onChange(accounts,
                            Collections.singletonList(new CommandManager.AccountChange(changed)));
                }
            }
        });
    }

    // ---------------------------------------------------------------- pending commands

    private void queuePendingCommand(String command, String[] arguments) {
        // Tagged with this controller's type so that the CommandManager routes the command back
        // here; it then waits in the account's pending queue.
        PendingCommand pending = new PendingCommand();
        pending.command = command;
        pending.arguments = arguments;
        pending.controllerType = ControllerType.MESSAGING_CONTROLLER;
        commands().addPendingCommand(account, pending);
    }

    private void processPendingCommands() {
        // Hands the account's pending commands to the CommandManager, unlike synchronizeFolderNow,
        // which calls processPendingCommandsNow.
        commands().processPendingCommands(account);
    }

    private static String[] concat(String[] head, String[] tail) {
        // Example: {INBOX, true, SEEN} and {12, 15} give {INBOX, true, SEEN, 12, 15}, the layout
        // the bulk handlers read, with uids from index 3.
        String[] result = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }

    /**
     * The messages grouped by the name of their folder, in their order.
     */
    private static Map<String, List<IMessage>> byFolder(IMessage[] messages) {
        // A linked map, so folders keep the order of their first message.
        Map<String, List<IMessage>> map = new LinkedHashMap<String, List<IMessage>>();
        for (IMessage message : messages) {
            String name = message.getFolder().getName();
            List<IMessage> list = map.get(name);
            if (list == null) {
                list = new ArrayList<IMessage>();
                map.put(name, list);
            }
            list.add(message);
        }
        return map;
    }

    private static String[] serverUids(List<IMessage> messages) {
        List<String> uids = new ArrayList<String>();
        for (IMessage message : messages) {
            // Uids under the local prefix are dropped because the server does not know them; a
            // list made only of such messages gives an empty array, and then no command is queued.
            if (!message.getUid().startsWith(LOCAL_UID_PREFIX)) {
                uids.add(message.getUid());
            }
        }
        return uids.toArray(new String[uids.size()]);
    }

    /**
     * The server folder, opened; null when the server has no such folder.
     */
    private Folder openRemote(String folderName) throws MessagingException {
        // Found by the name exactly as given, not by a local folder's remote name; each caller
        // closes the folder in a finally block.
        Folder remoteFolder = account.getRemoteStore().getFolder(folderName);
        if (!remoteFolder.exists()) {
            return null;
        }
        remoteFolder.open(OpenMode.READ_WRITE);
        return remoteFolder;
    }

    private static IMessage[] remoteMessages(Folder remoteFolder, String[] uids) throws MessagingException {
        List<IMessage> messages = new ArrayList<IMessage>();
        for (String uid : uids) {
            // Local uids are skipped again at run time, because a command's uids come straight
            // from its stored arguments.
            if (!uid.startsWith(LOCAL_UID_PREFIX)) {
                messages.add(remoteFolder.getMessage(uid));
            }
        }
        return messages.toArray(new IMessage[messages.size()]);
    }

    /**
     * Puts a message made here (arguments: folder, uid) on the server, unless it is there already,
     * and gives the local copy the server's uid.
     */
    @Override
    public void processPendingCommandFor(PendingCommand command, ActionsListener listener) throws MessagingException {
        String folderName = command.arguments[0];
        String uid = command.arguments[1];
        AbstractLocalMessageFolder localFolder = account.getLocalStore().getFolder(folderName);
        Folder remoteFolder = null;
        try {
            localFolder.open(OpenMode.READ_WRITE);
            LocalStore.LocalMessage localMessage = (LocalStore.LocalMessage) localFolder.getMessage(uid);
            // If the message is gone locally, the command ends with nothing sent.
            if (localMessage == null) {
                return;
            }
            remoteFolder = account.getRemoteStore().getFolder(folderName);
            // A missing server folder is created; if creation fails, the command ends without an
            // error.
            if (!remoteFolder.exists() && !remoteFolder.create(FolderType.HOLDS_MESSAGES)) {
                return;
            }
            remoteFolder.open(OpenMode.READ_WRITE);
            // The body is loaded from the local store so that the whole message can be appended.
            localFolder.fetch(new IMessage[] {localMessage}, bodyProfile(), null);
            // Looking up by message id first means that a run repeated after an earlier append
            // reached the server adopts that copy's uid instead of adding a second copy.
            String remoteUid = remoteFolder.getUidFromMessageId(localMessage);
            if (remoteUid == null) {
                remoteFolder.appendMessages(new IMessage[] {localMessage});
            } else {
                localMessage.setUid(remoteUid);
            }
            // Whichever branch left the message with a uid other than the queued one, the local
            // record is moved to that uid.
            if (!uid.equals(localMessage.getUid())) {
                localFolder.changeUid(localMessage);
            }
        } finally {
            CommandManagerUtils.closeFolder(remoteFolder);
            CommandManagerUtils.closeFolder(localFolder);
        }
    }

    /** Arguments: folder, new state, flag, uids... */
    @Override
    public void processPendingSetFlagBulk(PendingCommand command) throws MessagingException {
        // A folder missing on the server ends the command with nothing done.
        Folder remoteFolder = openRemote(command.arguments[0]);
        if (remoteFolder == null) {
            return;
        }
        try {
            // Arguments by position: the state as parsed by parseBoolean, the flag's enum name,
            // then the uids from index 3; an unknown flag name makes valueOf throw.
            boolean newState = Boolean.parseBoolean(command.arguments[1]);
            Flag flag = Flag.valueOf(command.arguments[2]);
            IMessage[] messages = remoteMessages(remoteFolder,
                    Arrays.copyOfRange(command.arguments, 3, command.arguments.length));
            // Nothing is sent when every uid was a local one.
            if (messages.length > 0) {
                remoteFolder.setFlags(messages, new Flag[] {flag}, newState);
            }
        } finally {
            remoteFolder.close();
        }
    }

    /** Arguments: folder, uid, new state, flag. */
    @Override
    public void processPendingSetFlag(PendingCommand command) throws MessagingException {
        String[] a = command.arguments;
        PendingCommand bulk = new PendingCommand();
        // Reorders {folder, uid, state, flag} into the bulk layout {folder, state, flag, uid}; the
        // bulk handler does not read the command name.
        bulk.arguments = new String[] {a[0], a[2], a[3], a[1]};
        processPendingSetFlagBulk(bulk);
    }

    /** Arguments: folder. */
    @Override
    public void processPendingMarkAllAsRead(PendingCommand command) throws MessagingException {
        Folder remoteFolder = openRemote(command.arguments[0]);
        if (remoteFolder == null) {
            return;
        }
        try {
            // Uses the folder-wide form of setFlags, with no message list.
            remoteFolder.setFlags(new Flag[] {Flag.SEEN}, true);
        } finally {
            remoteFolder.close();
        }
    }

    /** Arguments: source folder, destination folder, "true" for a copy, uids... */
    @Override
    public void processPendingMoveOrCopyBulk(PendingCommand command) throws MessagingException {
        String[] a = command.arguments;
        Folder remoteSource = openRemote(a[0]);
        if (remoteSource == null) {
            // Unlike the other handlers, a missing source folder is an error thrown to the caller
            // rather than a quiet return.
            throw new MessagingException("processPendingMoveOrCopy: remote folder " + a[0] + " does not exist", true);
        }
        try {
            // The uids start at index 3, after the source, the destination and the copy flag.
            IMessage[] messages = remoteMessages(remoteSource, Arrays.copyOfRange(a, 3, a.length));
            if (messages.length == 0) {
                return;
            }
            if (remoteSource instanceof EasStore.EasMessageFolder) {
                // the local folders follow with their next syncs
                ((EasStore.EasMessageFolder) remoteSource).moveMessages(messages,
                        (EasStore.EasMessageFolder) account.getRemoteStore().getFolder(a[1]));
                return;
            }
            // Only IMAP and Exchange servers can do this; any other store fails the command.
            if (!(remoteSource instanceof ImapStore.ImapFolder)) {
                throw new MessagingException("The server of " + account.getDescription() + " cannot move or copy", true);
            }
            ImapStore.ImapFolder source = (ImapStore.ImapFolder) remoteSource;
            Folder destination = account.getRemoteStore().getFolder(a[1]);
            // parseBoolean makes a copy only for "true", in any letter case.
            if (Boolean.parseBoolean(a[2])) {
                source.copyMessages(messages, destination);
            } else {
                // The map links each moved message's old server uid to its uid in the destination,
                // as the server reported it.
                Map<String, String> uids = source.moveMessages(messages, destination);
                // the local copies moved here wait under a local uid for the server's
                AbstractLocalMessageFolder localDest = account.getLocalStore().getFolder(a[1]);
                try {
                    localDest.open(OpenMode.READ_WRITE);
                    for (IMessage message : messages) {
                        // moveOrCopy left the local copy under the prefix plus the old uid, which
                        // is how it is found here.
                        IMessage local = localDest.getMessage(LOCAL_UID_PREFIX + message.getUid());
                        if (local == null) {
                            continue;
                        }
                        String newUid = uids.get(message.getUid());
                        // With a new uid, the copy takes that uid and becomes an ordinary synced
                        // message; without one, the placeholder is removed, and a later sync of
                        // the destination can bring the message back under its server uid.
                        if (newUid != null) {
                            local.setUid(newUid);
                            localDest.changeUid(local);
                        } else {
                            ((LocalStore.LocalMessage) local).destroyRecord();
                        }
                    }
                } finally {
                    localDest.close();
                }
            }
        } finally {
            remoteSource.close();
        }
    }

    /** Arguments: source folder, uid, destination folder, "true" for a copy. */
    @Override
    public void processPendingMoveOrCopy(PendingCommand command) throws MessagingException {
        String[] a = command.arguments;
        PendingCommand bulk = new PendingCommand();
        // Reorders {source, uid, destination, copy} into {source, destination, copy, uid}.
        bulk.arguments = new String[] {a[0], a[2], a[3], a[1]};
        processPendingMoveOrCopyBulk(bulk);
    }

    @Override
    public void processPendingEmptyTrash(PendingCommand command) throws MessagingException {
        // The arguments are ignored; the trash is whichever folder is the account's trash when the
        // command runs.
        Folder remoteFolder = openRemote(account.getTrashFolderName());
        if (remoteFolder == null) {
            return;
        }
        try {
            // Every message in the server trash is flagged deleted and then expunged.
            remoteFolder.setFlags(new Flag[] {Flag.DELETED}, true);
            remoteFolder.expunge();
        } finally {
            remoteFolder.close();
        }
    }

    /** Arguments: folder. */
    @Override
    public void processPendingExpunge(PendingCommand command) throws MessagingException {
        Folder remoteFolder = openRemote(command.arguments[0]);
        if (remoteFolder == null) {
            return;
        }
        try {
            remoteFolder.expunge();
        } finally {
            remoteFolder.close();
        }
    }

    // ---------------------------------------------------------------- changes made here

    /**
     * Sets the flag on the messages here and queues the change for the server.
     */
    public void setFlag(IMessage[] messages, Flag flag, boolean newState, ActionsListener listener) {
        try {
            // Works per folder: the local flags change first, then one bulk command is queued for
            // that folder's server uids.
            for (Map.Entry<String, List<IMessage>> entry : byFolder(messages).entrySet()) {
                for (IMessage message : entry.getValue()) {
                    message.setFlag(flag, newState);
                }
                String[] uids = serverUids(entry.getValue());
                if (uids.length > 0) {
                    queuePendingCommand(PENDING_COMMAND_SET_FLAG_BULK,
                            concat(new String[] {entry.getKey(), Boolean.toString(newState), flag.toString()}, uids));
                }
                for (ActionsListener l : getListenersFor(listener)) {
                    // Both counts are passed as -1, because they are not worked out here.
                    l.onFolderStatsUpdated(account, entry.getKey(), -1, -1);
                    if (l instanceof MessagingListener) {
                        ((MessagingListener) l).flagsChanged(entry.getValue(), flag);
                    }
                }
            }
            // Pending commands are run once, after every folder has been queued.
            processPendingCommands();
        } catch (MessagingException e) {
            // A failure ends the loop; folders already handled keep their local change and their
            // queued command.
            MLog.error(MLog.getTag(this), "Unable to set flag " + flag, e);
        }
    }

    /**
     * Sets the flag on the messages of the folder with the given uids.
     */
    public void setFlag(String folderName, String[] uids, Flag flag, boolean newState) {
        AbstractLocalMessageFolder localFolder = null;
        try {
            localFolder = account.getLocalStore().getFolder(folderName);
            localFolder.open(OpenMode.READ_WRITE);
            // The messages are looked up by uid and go through the other setFlag with no extra
            // listener, so only registered listeners hear.
            IMessage[] messages = localFolder.getMessages(uids, null);
            setFlag(messages, flag, newState, null);
        } catch (MessagingException e) {
            MLog.error(MLog.getTag(this), "Unable to set flag " + flag + " in " + folderName, e);
        } finally {
            CommandManagerUtils.closeFolder(localFolder);
        }
    }

    /**
     * Marks every message of the folder read, here and on the server.
     */
    public void markAllAsRead(String folderName) throws MessagingException {
        AbstractLocalMessageFolder localFolder = account.getLocalStore().getFolder(folderName);
        try {
            localFolder.open(OpenMode.READ_WRITE);
            // The local folder changes first and the server follows through a pending command;
            // only registered listeners hear, with an unread count of 0.
            localFolder.setFlags(new Flag[] {Flag.SEEN}, true);
            for (ActionsListener l : listeners) {
                l.onFolderStatsUpdated(account, folderName, 0, localFolder.getFlaggedMessageCount());
            }
        } finally {
            localFolder.close();
        }
        // Queued after the local folder is closed; a failure before this point throws, and nothing
        // is queued.
        queuePendingCommand(PENDING_COMMAND_MARK_ALL_AS_READ, new String[] {folderName});
        processPendingCommands();
    }

    /**
     * Marks read every message of the folders the search names, in each account it covers.
     */
    public static void markAllAsRead(LocalSearch search) throws MessagingException {
        Preferences preferences = Preferences.getPreferences(K9.app);
        for (String uuid : search.getAccountUuids()) {
            Account account = preferences.getAccount(uuid);
            // Accounts that the preferences no longer know are skipped.
            if (account == null) {
                continue;
            }
            MessagingController controller = K9.app.getMessagingController(account);
            List<String> folderNames = search.getFolderNames();
            // An empty folder list means every personal folder of the account.
            if (folderNames.isEmpty()) {
                for (Folder folder : account.getLocalStore().getPersonalNamespaces(false)) {
                    // The first failure propagates, so the folders and accounts after it are not
                    // marked.
                    controller.markAllAsRead(folder.getName());
                }
            } else {
                for (String folderName : folderNames) {
                    controller.markAllAsRead(folderName);
                }
            }
        }
    }

    public boolean isMoveCapable() {
        try {
            // Failing to get the remote store counts as not capable.
            return account.getRemoteStore() instanceof ImapStore || account.supportsEas();
        } catch (MessagingException e) {
            return false;
        }
    }

    public boolean isCopyCapable() {
        // Exchange accounts can move but not copy.
        return isMoveCapable() && !account.supportsEas();
    }

    public boolean isMoveCapable(IMessage message) {
        // Messages under the local prefix are not on the server, so they cannot be moved.
        return !message.getUid().startsWith(LOCAL_UID_PREFIX) && isMoveCapable();
    }

    public boolean isCopyCapable(IMessage message) {
        return isMoveCapable(message) && isCopyCapable();
    }

    public void moveMessages(IMessage[] messages, String destFolder, ActionsListener listener) {
        moveOrCopy(messages, destFolder, false, listener);
    }

    public void copyMessages(IMessage[] messages, String destFolder, ActionsListener listener) {
        moveOrCopy(messages, destFolder, true, listener);
    }

    /**
     * A move takes the messages into the destination here at once, under a local uid until the
     * server tells theirs; a copy, and an Exchange move, come with the next syncs of the folders.
     */
    private void moveOrCopy(IMessage[] messages, String destFolder, boolean copy, ActionsListener listener) {
        try {
            LocalStore localStore = account.getLocalStore();
            for (Map.Entry<String, List<IMessage>> entry : byFolder(messages).entrySet()) {
                String srcFolder = entry.getKey();
                // Messages that are already in the destination are skipped.
                if (srcFolder.equals(destFolder)) {
                    continue;
                }
                // Taken before the uids below get the local prefix, because serverUids would drop
                // every one of them afterwards.
                String[] uids = serverUids(entry.getValue());
                if (!copy && !account.supportsEas()) {
                    AbstractLocalMessageFolder localSrc = localStore.getFolder(srcFolder);
                    AbstractLocalMessageFolder localDest = localStore.getFolder(destFolder);
                    try {
                        localSrc.open(OpenMode.READ_WRITE);
                        localDest.open(OpenMode.READ_WRITE);
                        ((LocalStore.LocalMessageFolder) localSrc).moveMessages(entry.getValue().toArray(new IMessage[0]), localDest);
                        // until the server tells the moved messages' new uids
                        for (IMessage message : entry.getValue()) {
                            // The prefix stops the next sync of the destination from removing the
                            // message before the server reports its new uid;
                            // processPendingMoveOrCopyBulk then finds it by prefix plus old uid. A
                            // message that already has the prefix keeps its uid.
                            if (!message.getUid().startsWith(LOCAL_UID_PREFIX)) {
                                message.setUid(LOCAL_UID_PREFIX + message.getUid());
                                localDest.changeUid(message);
                            }
                        }
                    } finally {
                        localSrc.close();
                        localDest.close();
                    }
                }
                if (uids.length > 0) {
                    // Arguments: the source, the destination, the copy flag as text, then the
                    // server uids.
                    queuePendingCommand(PENDING_COMMAND_MOVE_OR_COPY_BULK,
                            concat(new String[] {srcFolder, destFolder, Boolean.toString(copy)}, uids));
                }
                for (ActionsListener l : getListenersFor(listener)) {
                    // Listeners hear once per source folder, given folder names.
                    l.onMessageMoved(account, srcFolder, destFolder);
                }
            }
            // Commands for every folder are queued before a single run.
            processPendingCommands();
        } catch (MessagingException e) {
            MLog.error(MLog.getTag(this), "Error moving or copying messages to " + destFolder, e);
        }
    }

    /**
     * Moves the messages to the trash; messages already in the trash (or of an account without
     * one) are deleted for good, here and on the server, as are Exchange ones, which the server
     * files in its deleted items.
     */
    public void deleteMessages(IMessage[] messages, ActionsListener listener) {
        String trashFolder = account.getTrashFolderName();
        List<IMessage> toTrash = new ArrayList<IMessage>();
        try {
            for (Map.Entry<String, List<IMessage>> entry : byFolder(messages).entrySet()) {
                String folderName = entry.getKey();
                // A folder's messages are deleted for good when there is no trash, the folder is
                // the trash, the server cannot move, or the account is Exchange; every other
                // folder's messages are gathered for one move to the trash.
                if (trashFolder == null || trashFolder.equals(folderName) || !isMoveCapable() || account.supportsEas()) {
                    // setFlag queues the DELETED flag change before the expunge is queued next, so
                    // in the pending queue the flag command stands ahead of the expunge.
                    setFlag(entry.getValue().toArray(new IMessage[0]), Flag.DELETED, true, listener);
                    queuePendingCommand(PENDING_COMMAND_EXPUNGE, new String[] {folderName});
                    for (IMessage message : entry.getValue()) {
                        for (ActionsListener l : getListenersFor(listener)) {
                            l.onMessageDeleted(account, folderName, message);
                        }
                    }
                } else {
                    toTrash.addAll(entry.getValue());
                }
            }
            if (!toTrash.isEmpty()) {
                // All trash moves go through one moveOrCopy call, made after every folder has been
                // sorted.
                moveOrCopy(toTrash.toArray(new IMessage[toTrash.size()]), trashFolder, false, listener);
            }
            processPendingCommands();
        } catch (Exception e) {
            // Any exception is logged and not passed on.
            MLog.error(MLog.getTag(this), "Error deleting messages", e);
        }
    }

    /**
     * Deletes every message of the trash, here and on the server.
     */
    public void emptyTrash(ActionsListener listener) {
        AbstractLocalMessageFolder localFolder = null;
        try {
            localFolder = account.getLocalStore().getFolder(account.getTrashFolderName());
            localFolder.open(OpenMode.READ_WRITE);
            // The messages are listed before flagging, so listeners hear of each message that was
            // in the trash.
            IMessage[] trashed = localFolder.getMessages(null);
            localFolder.setFlags(new Flag[] {Flag.DELETED}, true);
            for (ActionsListener l : getListenersFor(listener)) {
                // Both counts are 0, since nothing is left in the trash.
                l.onFolderStatsUpdated(account, localFolder.getName(), 0, 0);
                for (IMessage message : trashed) {
                    l.onMessageDeleted(account, localFolder.getName(), message);
                }
            }
            // No arguments are needed, because the handler finds the trash itself.
            queuePendingCommand(PENDING_COMMAND_EMPTY_TRASH, new String[0]);
            processPendingCommands();
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "emptyTrash failed", e);
        } finally {
            CommandManagerUtils.closeFolder(localFolder);
        }
    }

    // ---------------------------------------------------------------- attachments

    /**
     * Queues bringing the part's content into the local store: when the stored part has none, the
     * whole message is fetched from the server into the store and the part is taken from there.
     * The listener hears the start, then the end or the failure, each with the tag given here.
     */
    public void loadAttachment(final IMessage message, final Part part, final Object tag,
            final MessagingListener listener, boolean background) {
        // A background command whose description names the message uid, not the part.
        commands().enqueueBackground(new CommandDescription("com.melletix.k9.Command.loadAttachment",
                account.getUuid() + "/" + message.getUid()), listener, new Runnable() {
            @Override
            public void run() {
                // The start is always sent first, before any check, with no user confirmation
                // asked for.
                listener.onAttachmentDownloading(account, message, part, tag, false);
                try {
                    Part loaded = part;
                    // A part whose body already has content is reported as downloaded as it is,
                    // with no call to the server.
                    if (!hasContent(part.getBody())) {
                        AbstractLocalMessageFolder localFolder = account.getLocalStore().getFolder(message.getFolder().getName());
                        Folder remoteFolder = null;
                        try {
                            localFolder.open(OpenMode.READ_WRITE);
                            // The server copy is found through the local folder's remote name and
                            // the same uid.
                            remoteFolder = account.getRemoteStore().getFolder(localFolder.getRemoteName());
                            remoteFolder.open(OpenMode.READ_WRITE);
                            IMessage remote = remoteFolder.getMessage(message.getUid());
                            remoteFolder.fetch(new IMessage[] {remote}, bodyProfile(), null);
                            // The whole message, bodies included, is stored and then read back
                            // from the store, so the part comes from the stored content rather
                            // than from the server's objects.
                            localFolder.appendMessages(new IMessage[] {remote});
                            IMessage stored = localFolder.getMessage(message.getUid());
                            localFolder.fetch(new IMessage[] {stored}, bodyProfile(), null);
                            // The part object given is not one of the stored message's parts, so
                            // the matching part is looked up by type and disposition.
                            loaded = samePart(stored, part);
                        } finally {
                            CommandManagerUtils.closeFolder(remoteFolder);
                            CommandManagerUtils.closeFolder(localFolder);
                        }
                    }
                    listener.onAttachmentDownloaded(account, message, loaded, tag);
                } catch (Exception e) {
                    // A failure reports the part as it was given, along with only the exception's
                    // message.
                    listener.onAttachmentDownloadFailed(account, message, part, tag, e.getMessage());
                }
            }
        }, ControllerType.MESSAGING_CONTROLLER);
    }

    private static boolean hasContent(Body body) {
        // A downloadable body counts only when its source has content; any other body counts just
        // by being present, and null counts as none.
        if (body instanceof DownloadableBody) {
            BodySource source = ((DownloadableBody) body).getSource();
            return source != null && source.hasContent();
        }
        return body != null;
    }

    /**
     * The attachment of the message with the part's type and disposition.
     */
    private static Part samePart(IMessage message, Part part) throws MessagingException {
        List<Part> viewables = new ArrayList<Part>();
        List<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(message, viewables, attachments);
        for (Part candidate : attachments) {
            // String.valueOf makes null match null. The first attachment with the same content
            // type and disposition is taken, so two alike attachments both resolve to the first
            // one.
            if (String.valueOf(candidate.getContentType()).equals(String.valueOf(part.getContentType()))
                    && String.valueOf(candidate.getDisposition()).equals(String.valueOf(part.getDisposition()))) {
                return candidate;
            }
        }
        // The fetched message has no such attachment; the loader reports this as a failed
        // download.
        throw new MessagingException("The attachment is not in the downloaded message");
    }

    // ---------------------------------------------------------------- sending

    /**
     * Puts the message in the outbox and queues sending the outbox.
     */
    public void sendMessage(IMessage message, MessagingListener listener) throws MessagingException {
        AbstractLocalMessageFolder outbox = account.getLocalStore().getFolder(account.getOutboxFolderName());
        try {
            outbox.open(OpenMode.READ_WRITE);
            // The message is stored in the outbox and the outbox is closed before the send is
            // queued; if storing throws, nothing is queued.
            outbox.appendMessages(new IMessage[] {message});
        } finally {
            outbox.close();
        }
        sendPendingMessages(account, listener);
    }

    public void sendPendingMessages(final Account account, final ActionsListener listener) {
        // A background command described by the account uuid alone.
        commands().enqueueBackground(new CommandDescription("com.melletix.k9.Command.sendPending",
                account.getUuid()), listener, new Runnable() {
            @Override
            public void run() {
                sendPendingMessagesNow(account, listener);
            }
        }, ControllerType.MESSAGING_CONTROLLER);
    }

    /**
     * Sends every message of the outbox through the account's SMTP server. A sent message goes to
     * the sent folder, from where a pending command puts it on the server; one that fails stays
     * in the outbox.
     */
    public void sendPendingMessagesNow(Account account, ActionsListener listener) {
        // The start is reported in both listener forms before the outbox is even checked.
        for (ActionsListener l : getListenersFor(listener)) {
            l.onSendStarted(account);
            if (l instanceof MessagingListener) {
                ((MessagingListener) l).sendStarted(account);
            }
        }
        AbstractLocalMessageFolder outbox = null;
        try {
            LocalStore localStore = account.getLocalStore();
            outbox = localStore.getFolder(account.getOutboxFolderName());
            // With no outbox there is nothing to send; the return still passes through the finally
            // block, so listeners hear the end.
            if (!outbox.exists()) {
                return;
            }
            outbox.open(OpenMode.READ_WRITE);
            IMessage[] messages = outbox.getMessages(null);
            // an Exchange account sends through its server, which files the message in its sent folder
            SmtpTransport transport = account.supportsEas() ? null : new SmtpTransport(account);
            for (IMessage message : messages) {
                // Messages flagged deleted are passed over and stay in the outbox.
                if (message.isFlagSet(Flag.DELETED)) {
                    continue;
                }
                try {
                    // The body is loaded before sending, so the whole message goes out.
                    outbox.fetch(new IMessage[] {message}, bodyProfile(), null);
                    if (transport == null) {
                        // On Exchange, the message is appended to the server folder named like the
                        // outbox.
                        account.getRemoteStore().getFolder(account.getOutboxFolderName()).appendMessages(new IMessage[] {message});
                    } else {
                        transport.sendMessage(message);
                    }
                } catch (MessagingException e) {
                    MLog.error(MLog.getTag(this), "Failed to send message " + message.getUid(), e);
                    for (ActionsListener l : getListenersFor(listener)) {
                        if (l instanceof MessagingListener) {
                            ((MessagingListener) l).messageFailed(account, message);
                            ((MessagingListener) l).folderError(account, account.getOutboxFolderName(), e);
                        }
                    }
                    // A permanent failure ends the whole run: the rethrow skips the rest of the
                    // outbox and the pending commands below, and lands in the outer catch. Any
                    // other failure leaves the message in the outbox for the next run.
                    if (e.isPermanentFailure()) {
                        throw e;
                    }
                    continue;
                }
                // Marked read before it leaves the outbox, so it is read wherever it ends up
                // filed.
                message.setFlag(Flag.SEEN, true);
                for (ActionsListener l : getListenersFor(listener)) {
                    if (l instanceof MessagingListener) {
                        ((MessagingListener) l).messageSent(account, message);
                    }
                }
                String sentFolder = account.getSentFolderName();
                // Only an SMTP send with a sent folder keeps a copy: the message moves to the
                // local sent folder, and an append command puts it on the server. Otherwise (an
                // Exchange account, or no sent folder) the local copy is deleted.
                if (sentFolder != null && transport != null) {
                    AbstractLocalMessageFolder localSent = localStore.getFolder(sentFolder);
                    try {
                        localSent.open(OpenMode.READ_WRITE);
                        ((LocalStore.LocalMessageFolder) outbox).moveMessages(new IMessage[] {message}, localSent);
                    } finally {
                        localSent.close();
                    }
                    // Arguments: the sent folder, then the message's uid.
                    queuePendingCommand(PENDING_COMMAND_APPEND, new String[] {sentFolder, message.getUid()});
                } else {
                    ((LocalStore.LocalMessage) message).destroyRecord();
                }
                for (ActionsListener l : getListenersFor(listener)) {
                    if (l instanceof ActivityListener) {
                        ((ActivityListener) l).onMessageDeletedFromFolder(account, message);
                    }
                }
            }
            // Runs the append commands queued above once the whole outbox has been handled.
            processPendingCommands();
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "Failed to send pending messages", e);
            for (ActionsListener l : getListenersFor(listener)) {
                l.onAccountError(account, e);
            }
        } finally {
            // The outbox is closed and the end is reported on every path: success, failure or
            // nothing to send.
            CommandManagerUtils.closeFolder(outbox);
            for (ActionsListener l : getListenersFor(listener)) {
                l.onSendFinished(account);
                if (l instanceof MessagingListener) {
                    ((MessagingListener) l).sendFinished(account);
                }
            }
        }
    }

    /**
     * A fetch profile that asks for bodies, used for the whole-message fetches above.
     */
    private static FetchProfile bodyProfile() {
        FetchProfile fp = new FetchProfile();
        fp.add(FetchProfile.Item.BODY);
        return fp;
    }

    // ---------------------------------------------------------------- push

    @Override
    protected PushReceiver getPushReceiver() {
        // Each call returns a new receiver bound to this controller's account.
        return new PushReceiver() {
            @Override
            public Context getContext() {
                return application;
            }

            @Override
            public void syncFolder(Folder folder) {
                // Every push event, whatever it reports, leads to a full queued sync of the
                // folder; the items themselves are not looked at.
                synchronizeFolder(folder.getName(), null, folder);
            }

            @Override
            public void messagesArrived(Folder folder, List<? extends IItem> items) {
                syncFolder(folder);
            }

            @Override
            public void messagesFlagsChanged(Folder folder, List<? extends IItem> items) {
                syncFolder(folder);
            }

            @Override
            public void messagesRemoved(Folder folder, List<? extends IItem> items) {
                syncFolder(folder);
            }

            @Override
            public String getPushState(String folderName) {
                // Read from the local folder; a failure is logged and yields null.
                AbstractLocalMessageFolder localFolder = null;
                try {
                    localFolder = account.getLocalStore().getFolder(folderName);
                    localFolder.open(OpenMode.READ_WRITE);
                    return localFolder.getPushState();
                } catch (MessagingException e) {
                    MLog.error(MLog.getTag(this), "Unable to get push state of " + folderName, e);
                    return null;
                } finally {
                    CommandManagerUtils.closeFolder(localFolder);
                }
            }

            @Override
            public void pushError(String errorMessage, Exception e) {
                MLog.error(MLog.getTag(this), errorMessage, e);
                // Only registered listeners hear push errors, as account errors.
                for (ActionsListener l : listeners) {
                    l.onAccountError(account, e);
                }
            }

            @Override
            public void notifyPushStatus(String folderName, boolean enabled) {
                for (ActionsListener l : listeners) {
                    l.onFolderSyncEnabled(account, folderName, enabled);
                }
            }

            @Override
            public void keepWakeLockAlive(TracingWakeLock wakeLock, long newTimeoutMillis) {
                SleepService.sleep(application, newTimeoutMillis, wakeLock, 45000L);
            }
        };
    }
}
