/*
 * Keeps an account's Exchange ActiveSync contacts in step with the local contacts store, and turns
 * local contact changes into pending commands that are replayed against the server. Every public
 * entry point wraps its work in a Runnable handed to the account's command manager through
 * enqueueBackground, so the work runs later. Local add, edit and delete go through two stages: a
 * queue step stores a PendingCommand and starts processing, and the matching processPendingContact
 * method later reads that command's arguments and calls the remote folder. A folder sync first
 * replays pending commands, then fetches contacts from the server, saves them locally and stores
 * the new push state. Progress and errors reach the shared registered listener set, sometimes
 * merged with one listener passed in for that call.
 */
package com.melletix.k9.controller;

import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.mail.store.LocalStore.PendingCommand;
import com.melletix.k9.mail.store.exchange.EasContactsStore;
import com.melletix.k9.mail.store.exchange.EasContactsStore$EasContactsFolder;
import com.melletix.k9.mail.store.exchange.EasLocalContactsFolder;
import com.melletix.k9.mail.store.exchange.EasLocalContactsStore;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EasContactsController extends EasController {
    /**
     * Iterating a CopyOnWriteArraySet walks a snapshot, so addListener or removeListener during a
     * notification loop on another thread neither throws nor changes the loop in progress; adding
     * a listener twice keeps one entry.
     */
    Set<ActionsListener> listeners = new CopyOnWriteArraySet<ActionsListener>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Both fields are inherited; every command below reads the account's uuid and contacts folder
     * name from this account.
     */
    public EasContactsController(Application app, Account account) {
        application = app;
        this.account = account;
    }

    @Override
    public Set<? extends ActionsListener> getListeners() {
        return listeners;
    }

    @Override
    public Set<? extends ActionsListener> getListenersFor(ActionsListener listener) {
        // Without a per-call listener the live registered set is returned itself. Otherwise a
        // HashSet copy gets the extra listener, so it hears this one call without being
        // registered. If it is already registered, the set holds it once and it is notified once.
        Set<ActionsListener> retListeners = null;
        if (listener == null) {
            retListeners = listeners;
        } else {
            retListeners = new HashSet<ActionsListener>(listeners);
            retListeners.add(listener);
        }
        return retListeners;
    }

    /**
     * The background Runnables read the account field when they run, not when they are queued, so
     * a job already enqueued sees an account set here.
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * Create a description for the command to be executed so that the command framework can inform
     * the user what the controller is doing
     */
    public void synchronizeFolder(final String folder, final ActionsListener listener, Folder folderObject) {
        // The description always names the account's contacts folder, whatever folder is passed
        // in; only the Runnable uses the folder argument.
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.synchronize",
                account.getUuid() + "/" + account.getContactsFolderName());
        // The listener goes both to the command manager and, through the Runnable, to
        // synchronizeFolderNow, where it is merged with the registered listeners.
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, listener,
                new Runnable() {
                    @Override
                    public void run() {
                        synchronizeFolderNow(folder, listener);
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
    }

    @Override
    public void synchronizeFolderNow(final String folder, final ActionsListener listener) {
        // startTimeMillis times the whole method for the final benchmark line; ts times only the
        // sync-started notifications.
        long startTimeMillis = System.currentTimeMillis();
        long ts = System.currentTimeMillis();
        MLog.info(MLog.getTag(this), "Synchronizing folder " + account.getDescription() + ":" + folder);

        // Listeners hear that the sync started before any store is touched, so they get this call
        // even when a later step fails.
        for (ActionsListener l : getListenersFor(listener)) {
            l.onFolderSyncStarted(account, folder);
        }

        MLog.info("benchmark", "[sync] listeners syncStarted " + (System.currentTimeMillis() - ts));

        EasLocalContactsFolder localFolder = null;
        try {
            Exception commandException = null;
            // Pending local changes are sent before the fetch. A failure here is kept in
            // commandException rather than thrown, so the fetch still runs and the error is
            // reported once the fetch succeeds.
            try {
                MLog.info(MLog.getTag(this), "SYNC: About to process pending commands for account " + account.getDescription());
                K9.messagingController.getCommandManager(account.getUuid()).
                        processPendingCommandsNow(account, null);

            } catch (Exception e) {
                MLog.error(MLog.getTag(this), "Failure processing command, but allow message sync attempt: "
                        + e.getMessage());
                commandException = e;
            }

            MLog.info(MLog.getTag(this), "SYNC: About to get local folder " + folder);

            EasLocalContactsStore localStore = account.getLocalContactsStore();
            EasContactsStore remoteStore = account.getContactsStore();
            // localFolder is assigned before open so that the error branch and the finally block
            // can reach it. A ClassCastException here falls into the general catch below.
            localFolder = (EasLocalContactsFolder) localStore.getLocalFolder(folder);
            localFolder.open(Folder.OpenMode.READ_WRITE);
            localFolder.updateLastUid();
            long timeStamp = System.currentTimeMillis();

            MLog.info(MLog.getTag(this), "SYNC: About to get remote folder " + folder);
            // The server folder is looked up by the remote name stored on the local folder, not by
            // the local folder name.
            Folder remoteFolder = remoteStore.getFolder(localFolder.getRemoteName());

            MLog.info(MLog.getTag(this), "SYNC: About to open remote folder " + folder);
            remoteFolder.open(Folder.OpenMode.READ_WRITE);

            // The string constant is on the left, so a null expunge policy just skips the expunge.
            if ("EXPUNGE_ON_POLL".equals(account.getExpungePolicy())) {
                MLog.info(MLog.getTag(this), "SYNC: Expunging folder " + account.getDescription() + ":" + folder);
                remoteFolder.expunge();
            }

            // The cast fails with ClassCastException, which is handled by the general catch, if
            // the store returns another folder type.
            final EasContactsStore$EasContactsFolder easFolder = (EasContactsStore$EasContactsFolder) remoteFolder;

            final List<Contact> contacts = easFolder.fetchContacts();
            // The push state is read after fetchContacts, so the local folder records the state
            // that belongs to the contacts just fetched.
            String pushState = easFolder.getPushState();
            localFolder.setPushState(pushState);
            // newCount is the size of the fetched list, so onFolderStatsUpdated gets the same
            // number twice; for 5 fetched contacts both counts are 5.
            int newCount = contacts.size();
            // Last-checked is stamped before saveContacts. If saving throws, the error branch
            // stamps it again along with the error status.
            localFolder.setLastChecked(System.currentTimeMillis());
            localFolder.saveContacts(contacts);

            // A successful fetch clears the status. The block below can overwrite it at once with
            // the earlier pending-command error.
            localFolder.setStatus(null);

            MLog.info(MLog.getTag(this), "Done synchronizing folder " + account.getDescription() + ":" + folder
                    + " @ " + new java.util.Date() + " with " + newCount + " new messages");
            for (ActionsListener l : getListenersFor(listener)) {
                l.onFolderStatsUpdated(account, folder, contacts.size(), newCount);
            }
            // For example, if the pending-command step threw and the fetch then worked, listeners
            // first get the stats and then onFolderRenamed with the root cause, and that message
            // stays as the folder status.
            if (commandException != null) {
                String rootMessage = getRootCauseMessage(commandException);
                MLog.error(MLog.getTag(this), "Root cause failure in " + account.getDescription() + ":" +
                        localFolder.getName() + " was '" + rootMessage + "'");
                localFolder.setStatus(rootMessage);

                for (ActionsListener l : getListenersFor(listener)) {
                    l.onFolderRenamed(account, folder, rootMessage);
                }
            }
            MLog.info(MLog.getTag(this), "Done synchronizing folder " + account.getDescription() + ":" + folder);
        } catch (Parser.EmptyStreamException e) {
            // Nothing to synchronize; the folder is closed in the finally block
        } catch (Exception e) {
            // Any other failure is logged in full, and its root-cause message is reported in place
            // of the stats.
            MLog.error(MLog.getTag(this), "synchronizeMailbox: " + e.getMessage(), e);
            MLog.debug(e);
            String rootMessage = getRootCauseMessage(e);
            // localFolder is null when the lookup itself failed; the status is then not stored,
            // but listeners are still told below.
            if (localFolder != null) {
                try {
                    localFolder.setStatus(rootMessage);
                    localFolder.setLastChecked(System.currentTimeMillis());
                } catch (MessagingException me) {
                    MLog.error(MLog.getTag(this), "Could not set last checked on folder " + account.getDescription() + ":" +
                            localFolder.getName() + ": " + e.getMessage());
                }
            }
            for (ActionsListener l : getListenersFor(listener)) {
                l.onFolderRenamed(account, folder, rootMessage);
            }
            MLog.error(MLog.getTag(this), "Failed synchronizing folder " + account.getDescription() + ":" + folder + " @ " + new java.util.Date() + ": "
                            + e.getMessage());

        } finally {
            // This runs on every exit, including the empty-stream case. localFolder may still be
            // null here if the local lookup threw.
            CommandManagerUtils.closeFolder(localFolder);
        }
        // Every Exception is caught above, so this line runs unless an Error escapes.
        MLog.info("benchmark", "[sync] end method " + (System.currentTimeMillis() - startTimeMillis));
    }

    @Override
    public void processPendingCommandFor(LocalStore.PendingCommand command, ActionsListener listener) throws MessagingException {

    }

    @Override
    public void processPendingCommand(LocalStore.PendingCommand command) throws MessagingException {

    }

    @Override
    public void executeCommand(LocalStore.PendingCommand command) throws MessagingException {

    }

    @Override
    public void queueCommand(LocalStore.PendingCommand command) throws MessagingException {

    }

    @Override
    public void sendPending(LocalStore.PendingCommand command) throws MessagingException {

    }

    @Override
    public void expungePending(LocalStore.PendingCommand command) throws MessagingException {

    }

    @Override
    public void emptyPending(LocalStore.PendingCommand command) throws MessagingException {

    }

    @Override
    public void cancelPending(LocalStore.PendingCommand command) throws MessagingException {

    }

    @Override
    public void addListener(ActionsListener listener) {
        // Registered listeners receive every later sync, push and retry notification, not just one
        // call's.
        listeners.add(listener);
    }

    @Override
    public void removeListener(ActionsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Same as syncAllFolders; the listener is used for the command manager and the error callback.
     */
    public void synchronize(ActionsListener listener) {
        syncAllFolders(listener);
    }

    /**
     * Syncs all contacts folders for the account
     */
    public void syncAllFolders(final ActionsListener listener) {
        // All folders are synced one after another inside a single background command. Each folder
        // is synced with a null per-call listener, so only registered listeners see per-folder
        // events. synchronizeFolderNow catches its own exceptions, so only a failure in
        // getPersonalFolders reaches the catch here.
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.synchronize",
                account.getUuid() + "/" + account.getContactsFolderName());
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, listener,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Registered listeners get onCancelled before the folder list is read,
                            // and onFinished after the last folder.
                            for (ActionsListener l : listeners) {
                                l.onCancelled();
                            }
                            // Passing true asks the local contacts store to refresh from the
                            // server. The list cast is unchecked, so a wrong element type shows up
                            // as a ClassCastException in the loop, which this catch does not
                            // handle.
                            List<EasLocalContactsFolder> localFolders = (List<EasLocalContactsFolder>) getPersonalFolders(true);
                            for (EasLocalContactsFolder localFolder : localFolders) {
                                synchronizeFolderNow(localFolder.getName(), null);
                            }
                            for (ActionsListener l : listeners) {
                                l.onFinished();
                            }
                        } catch (MessagingException e) {
                            // Only the listener passed to this call hears a folder-listing
                            // failure; the registered listeners do not.
                            listener.onFolderRenamed(account, null, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
    }

    @Override
    protected PushReceiver getPushReceiver() {
        // A new receiver is built on every call, given the application, the account and this
        // controller.
        return new EasContactsControllerPushReceiver(K9.app, account, this);
    }

    public void onContactsPushed(final EasContactsStore$EasContactsFolder easFolder, final List<Contact> contacts,
                                 final boolean flagSyncOnPush) {
        MLog.info(MLog.getTag(this), "Got new pushed contacts for account " + account.getDescription() + ", folder " + easFolder.getName());
        // The calling thread waits on this latch until the background job ends. countDown sits in
        // the finally block, so the wait ends on failure as well.
        final CountDownLatch latch = new CountDownLatch(1);
        // Unlike the other descriptions, this one carries the pushed contacts themselves.
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.arrived",
                account.getUuid() + "/" + account.getContactsFolderName(), contacts);
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null,
                new Runnable() {
                    @Override
                    public void run() {
                        AbstractLocalMessageFolder localFolder = null;
                        try {
                            // The folder comes from the account's local store, not the local
                            // contacts store, and is looked up by the server folder's remote name.
                            localFolder = account.getLocalStore().getFolder(easFolder.getRemoteName());
                            localFolder.open(Folder.OpenMode.READ_WRITE);

                            account.setPendingUpdate(false);
                            // Push state is advanced for the pushed batch before the last-push
                            // time is set and the status cleared; if this throws, neither happens.
                            int newCount = applyPushedContacts(easFolder, localFolder, contacts, flagSyncOnPush, false);

                            localFolder.setLastPush(System.currentTimeMillis());
                            localFolder.setStatus(null);
                            MLog.info(MLog.getTag(this), "contactsArrived newCount = " + newCount);
                            // No per-call listener exists for a push, so only registered listeners
                            // are told, with the folder marked as holding contacts.
                            for (ActionsListener listener : getListeners()) {
                                listener.onFolderStatusChanged(account, easFolder.getRemoteName(), newCount,
                                        Folder.FolderType.HOLDS_CONTACTS);
                            }
                        } catch (Exception e) {
                            String rootMessage = getRootCauseMessage(e);
                            // The prefix lets a push error status be told apart from a sync error,
                            // which stores the bare root-cause message.
                            String errorMessage = "Push failed: " + rootMessage;
                            // An error while storing the status is swallowed, so listeners are
                            // still told and the finally block still closes the folder and
                            // releases the latch.
                            try {
                                localFolder.setStatus(errorMessage);
                            } catch (Exception se) {
                                MLog.error(MLog.getTag(this), "Unable to set failed status on localFolder: " + se.getMessage());
                            }

                            for (ActionsListener listener : getListeners()) {
                                listener.onFolderRenamed(account, easFolder.getName(), errorMessage);
                            }
                        } finally {
                            CommandManagerUtils.closeFolder(localFolder);
                            latch.countDown();
                        }
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
        try {
            // This waits at most 10000 in CommandManager.TIMEOUT_UNIT. If that runs out, await
            // returns false, the result is ignored, and the method returns while the job may still
            // be running; the released message is logged either way.
            latch.await(10000, CommandManager.TIMEOUT_UNIT);
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "Interrupted while awaiting latch release: " + e.getMessage());
        }
        MLog.info(MLog.getTag(this), "EasContactsController.contactsArrivedLatch released");
    }

    /**
     * Runs the remote folder's push-state step once per contact, each time feeding in the state
     * stored by the step before. With three contacts, getNewPushState is called three times in a
     * chain; a null result leaves the stored state as it is. With an empty list nothing is called.
     */
    final int applyPushedContacts(EasContactsStore$EasContactsFolder easFolder, final AbstractLocalFolder localFolder,
                                  List<Contact> contacts, final boolean flagSyncOnPush, boolean earlyOut) throws MessagingException {

        int newCount = 0;

        for (Contact contact : contacts) {
            String eCurrentEasSyncKey = localFolder.getPushState();
            String eNewEasSyncKey = easFolder.getNewPushState(eCurrentEasSyncKey, null);
            if (eNewEasSyncKey != null) {
                localFolder.setPushState(eNewEasSyncKey);
            }
        }

        return newCount;
    }

    public List<? extends Folder> getPersonalFolders(boolean refreshRemote) throws MessagingException {

        // refreshRemote is passed straight through; the folders come from the local contacts
        // store.
        return this.account.getLocalContactsStore().getPersonalNamespaces(refreshRemote);
    }

    public void queueContactAdd(Contact contact) throws MessagingException {
        // Only the local contact id is queued; the contact itself is read again from the database
        // when the command runs.
        queueAdd(contact.getContactId());
    }

    /** Queues the command to run again and tells the listeners why it failed. */
    private void retryLater(LocalStore.PendingCommand command, MessagingException e) {
        // The same command object goes back on the pending queue, but no processing is started
        // here; it runs again the next time pending commands are processed.
        K9.messagingController.getCommandManager(account.getUuid()).addPendingCommand(account, command);
        String rootMessage = getRootCauseMessage(e);
        for (ActionsListener l : getListeners()) {
            // Failures are reported against the account's contacts folder name, even for edits and
            // deletes whose remote folder comes from the contact.
            l.onFolderRenamed(account, account.getContactsFolderName(), rootMessage);
        }
    }

    @Override
    public void processPendingContactCreate(LocalStore.PendingCommand command) {
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.add",
                account.getUuid() + "/" + account.getContactsFolderName());
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // arguments[0] is the decimal contact id written by queueAdd. A
                            // NumberFormatException from parseLong is not a MessagingException, so
                            // such a command is not retried.
                            Contact contact = ContactsDbManager.getContact(account.getLocalContactsStore()
                                            .getDatabase(), Long.parseLong(command.arguments[0]));
                            // A new contact always goes to the server folder named by the local
                            // contacts folder's remote name, not to a folder taken from the
                            // contact.
                            EasLocalContactsFolder localFolder = (EasLocalContactsFolder) account.getLocalContactsStore()
                                    .getLocalFolder(account.getContactsFolderName());
                            EasContactsStore$EasContactsFolder remoteFolder = (EasContactsStore$EasContactsFolder)
                                    account.getContactsStore().getFolder(localFolder.getRemoteName());
                            remoteFolder.addContact(contact);
                        } catch (MessagingException e) {
                            e.printStackTrace();
                            retryLater(command, e);
                        }
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
    }

    public void queueContactEdit(Contact contact) {
        queueEdit(contact.getContactId());
    }

    @Override
    public void processPendingContactEdit(LocalStore.PendingCommand command) {
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.edit",
                account.getUuid() + "/" + account.getContactsFolderName());
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Contact contact = ContactsDbManager.getContact(account.getLocalContactsStore()
                                            .getDatabase(), Long.parseLong(command.arguments[0]));
                            // For an edit, the contact's own folder id is used as the remote
                            // folder name.
                            EasContactsStore$EasContactsFolder remoteFolder = (EasContactsStore$EasContactsFolder)
                                    account.getContactsStore().getFolder(contact.getFolderId());
                            remoteFolder.updateContact(contact);
                        } catch (MessagingException e) {
                            e.printStackTrace();
                            retryLater(command, e);
                        }
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
    }

    public void queueContactDelete(Contact contact) {
        queueDelete(contact);
    }

    @Override
    public void processPendingContactDelete(LocalStore.PendingCommand command) {
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.delete",
                account.getUuid() + "/" + account.getContactsFolderName());
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null,
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The contact is built only from the command arguments, without a
                            // database read, so just its uid and folder id are set.
                            Contact contact = new Contact();
                            contact.setUid(command.arguments[0]);
                            contact.setFolderId(command.arguments[1]);
                            EasContactsStore$EasContactsFolder remoteFolder = (EasContactsStore$EasContactsFolder)
                                    account.getContactsStore().getFolder(contact.getFolderId());
                            remoteFolder.deleteContact(contact);
                        } catch (MessagingException e) {
                            e.printStackTrace();
                            retryLater(command, e);
                        }
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
    }

    private void queueAdd(final long contactId) {
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.queueAdd",
                account.getUuid() + "/" + account.getContactsFolderName(), Arrays.asList(new Long(contactId)));
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null,
                new Runnable() {
                    @Override
                    public void run() {
                        // The PendingCommand is built inside the Runnable, when the job runs. Its
                        // command name differs from the description name above.
                        PendingCommand command = new PendingCommand();
                        command.command = "com.melletix.k9.EasContactsController.create";
                        command.arguments = new String[1];
                        // The id is written as a decimal string, so contact 42 becomes "42", which
                        // processPendingContactCreate turns back with Long.parseLong.
                        command.arguments[0] = "" + contactId;
                        command.controllerType = ControllerType.EAS_CONTACTS_CONTROLLER;
                        // The command is added before processing starts, so this processing run
                        // already sees it.
                        K9.messagingController.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                        K9.messagingController.getCommandManager(account.getUuid()).processPendingCommands(account);
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
    }

    private void queueEdit(final long contactId) {
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.queueEdit",
                account.getUuid() + "/" + account.getContactsFolderName(), Arrays.asList(new Long(contactId)));
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null,
                new Runnable() {
                    @Override
                    public void run() {
                        PendingCommand command = new PendingCommand();
                        // This string holds the id that processPendingContactEdit reads back from
                        // arguments[0].
                        command.command = "com.melletix.k9.EasContactsController.edit";
                        command.arguments = new String[1];
                        command.arguments[0] = "" + contactId;
                        command.controllerType = ControllerType.EAS_CONTACTS_CONTROLLER;
                        K9.messagingController.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                        K9.messagingController.getCommandManager(account.getUuid()).processPendingCommands(account);
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
    }

    private void queueDelete(final Contact contact) {
        // The id is used only for the description; the command itself carries the uid and folder
        // id.
        final long contactId = contact.getContactId();
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Contact.queueDelete",
                account.getUuid() + "/" + account.getContactsFolderName(), Arrays.asList(new Long(contactId)));
        K9.messagingController.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null,
                new Runnable() {
                    @Override
                    public void run() {
                        PendingCommand command = new PendingCommand();
                        command.command = "com.melletix.k9.EasContactsController.delete";
                        // The order must match processPendingContactDelete, which reads the uid
                        // from index 0 and the folder id from index 1. Both are read from the
                        // contact when the job runs, not when it is queued.
                        command.arguments = new String[2];
                        command.arguments[0] = contact.getUid();
                        command.arguments[1] = contact.getFolderId();
                        command.controllerType = AbstractController.ControllerType.EAS_CONTACTS_CONTROLLER;
                        K9.messagingController.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                        K9.messagingController.getCommandManager(account.getUuid()).processPendingCommands(account);
                    }
                },
                ControllerType.EAS_CONTACTS_CONTROLLER);
    }

}
