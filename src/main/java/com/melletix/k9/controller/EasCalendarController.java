/*
 * Synchronizes one account's calendar folders with the server and sends local calendar changes
 * back to it. The synchronize entry points put runnables on the account's command manager, and
 * each runs synchronizeFolder: it flushes pending commands, opens the local and remote folders,
 * fetches and saves calendars, then turns changelog entries into queued add, edit or delete work.
 * Each queue method stores a PendingCommand with string arguments, which the matching
 * processPendingCalendar method parses in another background task before calling the remote
 * folder. Pushed calendars take a separate path that blocks the caller on a latch. Registered
 * listeners receive progress and failure callbacks throughout.
 */
package com.melletix.k9.controller;

import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LocalStore.PendingCommand;
import com.melletix.k9.mail.store.exchange.EasCalendarStore;
import com.melletix.k9.mail.store.exchange.EasCalendarStore.EasCalendarFolder;
import com.melletix.k9.mail.store.exchange.EasLocalCalendarFolder;
import com.melletix.k9.mail.store.exchange.EasLocalCalendarStore;
import com.melletix.k9.mail.store.exchange.adapter.Parser.EmptyStreamException;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.CalendarChange;
import com.melletix.k9.mail.store.exchange.database.CalendarChangelogDbManager;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EasCalendarController extends EasController {

    /**
     * A copy-on-write set lets background runnables iterate over listeners while other threads add
     * or remove them; each loop sees a snapshot, so a change made during a callback affects only
     * later loops.
     */
    Set<ActionsListener> listeners = new CopyOnWriteArraySet<ActionsListener>();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Fills the application and account fields used by every method below; the account also
     * supplies the key into K9.commandManagers.
     */
    public EasCalendarController(Application application, Account account) {
        super();
        this.application = application;
        this.account = account;
    }

    @Override
    public Set<? extends ActionsListener> getListeners() {
        return this.listeners;
    }

    /**
     * With a null argument this returns the live registered set. Otherwise it returns a fresh
     * HashSet of the registered listeners plus the given one, so a caller's listener receives one
     * sync's events without being registered. If that listener is already registered, the set
     * holds it once, so it is not notified twice.
     */
    @Override
    public Set<? extends ActionsListener> getListenersFor(ActionsListener listener) {
        Set<? extends ActionsListener> listeners;
        if(listener == null) {
            listeners = this.listeners;
        } else {
            listeners = new HashSet<ActionsListener>(this.listeners);
            ((Set<ActionsListener>)listeners).add(listener);
        }
        return listeners;
    }

    /**
     * The runnables below read the account field when they run, not when they are queued, so a
     * change here also affects work that is already queued but has not started.
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    /**
     * This and the six command hooks after it have empty bodies, so calls made through them do
     * nothing in this controller.
     */
    @Override
    public void queueCommand(PendingCommand command) throws MessagingException {
    }

    @Override
    public void executeCommand(PendingCommand cmd) throws MessagingException {
    }

    @Override
    public void processPendingCommand(PendingCommand command)
            throws MessagingException {
    }

    @Override
    public void processPendingCommandFor(PendingCommand command,
                                         ActionsListener listener) throws MessagingException {
    }

    @Override
    public void cancelPending(PendingCommand cmd) throws MessagingException {
    }

    @Override
    public void emptyPending(PendingCommand cmd) throws MessagingException {
    }

    @Override
    public void expungePending(PendingCommand cmd) throws MessagingException {
    }

    @Override
    public void sendPending(PendingCommand cmd) throws MessagingException {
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
     * The folder argument is not read. The command is described by the account UUID and calendar
     * folder name, for example "abc/Calendar" when the UUID is abc and the folder is named
     * Calendar, and the runnable passes folderName and listener to synchronizeFolder later on the
     * command manager's thread.
     */
    public void synchronizeFolderInBackground(final String folderName, final ActionsListener listener, Folder folder) {
        String extras = account.getUuid() + "/" + account.getCalendarFolderName();
        CommandDescription desc = new CommandDescription("com.melletix.k9.Command.Calendar.synchronize", extras);
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, listener, new Runnable() {
            @Override
            public void run() {
                synchronizeFolder(folderName, listener);
            }
        }, ControllerType.EAS_CALENDAR_CONTROLLER);
    }

    /**
     * Runs on the caller's thread. Both the explicit listener and the registered ones are told of
     * start, stats and failure, and every exception except EmptyStreamException is caught here, so
     * a caller that loops over folders continues after one fails.
     */
    @Override
    public void synchronizeFolder(String folderName, ActionsListener listener) {
        // Both timestamps hold the entry time; the benchmark log lines report elapsed milliseconds
        // measured from them.
        long startTime = System.currentTimeMillis();
        final long start = System.currentTimeMillis();
        MLog.info(MLog.getTag(this), "Synchronizing folder " +
                account.getDisplayName() + ":" + folderName);

        for (ActionsListener internalListener : getListenersFor(listener)) {
            internalListener.onFolderSyncStarted(account, folderName);
        }
        MLog.info("benchmark", "[sync] listeners syncStarted " + String.valueOf(System.currentTimeMillis() - start));

        // Kept outside the try so the catch block can record the error status and the finally
        // block can close the folder even when opening it failed.
        EasLocalCalendarFolder tLocalFolder = null;
        try {
            MLog.info(MLog.getTag(this), "SYNC: About to process pending commands for account " + account.getDisplayName());

            Exception commandException = null;
            // process any outgoing pending writes here
            try {
                // Outgoing pending commands are flushed before fetching, so local writes reach the
                // server before its calendars are read back.
                K9.commandManagers.get(account.getUuid()).processPendingCommandsNow(account, null);
            } catch (Exception e) {
                /*
                 * The failure is remembered and reported after the sync, so that the
                 * calendars are still synchronized.
                 */
                MLog.error(MLog.getTag(this), "Failure processing command, but allow message sync attempt: " +
                        e.getMessage());
                commandException = e;
            }

            MLog.info(MLog.getTag(this), "SYNC: About to get local folder " + folderName);
            EasLocalCalendarStore localStore = account.getLocalCalendarStore();
            EasCalendarStore remoteStore  = account.getCalendarStore();

            // The cast assumes the local calendar store returns EasLocalCalendarFolder instances;
            // any other type throws ClassCastException, which the generic catch reports as a sync
            // failure.
            tLocalFolder = (EasLocalCalendarFolder) localStore.getLocalFolder(folderName);

            // The local folder must be open read-write before its last UID, push state,
            // last-checked time, calendars and status are written below.
            tLocalFolder.open(OpenMode.READ_WRITE);
            tLocalFolder.updateLastUid();
            System.currentTimeMillis();

            MLog.info(MLog.getTag(this), "SYNC: About to get remote folder " + folderName);
            Folder remoteFolder = remoteStore.getFolder(tLocalFolder.getRemoteName());

            MLog.info(MLog.getTag(this), "SYNC: About to open remote folder " + folderName);

            // The remote folder is opened read-write before the optional expunge and the fetch,
            // both of which use it.
            remoteFolder.open(OpenMode.READ_WRITE);

            // Expunging happens only when the account's policy string is exactly
            // "EXPUNGE_ON_POLL"; any other value, null included, skips it.
            if ("EXPUNGE_ON_POLL".equals(account.getExpungePolicy())) {
                MLog.info(
                        MLog.getTag(this),
                        "SYNC: Expunging folder " + account.getDisplayName() + ":" + folderName);

                remoteFolder.expunge();
            }

            // Fetch the calendars from the server and store them locally
            List<Calendar> calendars = ((EasCalendarFolder)remoteFolder).fetchCalendars();

            // The fetched list size is used as both the total and the new count reported to
            // listeners and written to the log.
            int remoteCalendarCount = calendars.size();

            // The remote folder's push state is copied after the fetch, so the next push or sync
            // continues from the state that this fetch produced.
            tLocalFolder.setPushState(((EasCalendarFolder)remoteFolder).getPushState());
            tLocalFolder.setLastChecked(System.currentTimeMillis());

            // Saved before the changelog is drained, so the queued work below reads calendar rows
            // from a database that already holds the server's version.
            tLocalFolder.saveCalendars(calendars);

            // Clears any earlier error status; it is set again below if the pending-command flush
            // failed.
            tLocalFolder.setStatus(null);

            // Calendars created, updated or deleted locally, as recorded in the changelog.
            ArrayList<CalendarChange> calendarChanges =
                    CalendarChangelogDbManager.drainChanges(
                            account.getLocalCalendarStore().getDatabase());

            // Queue the local changes for the server.
            if(!calendarChanges.isEmpty()) {
                // For inserts and updates the calendar is reloaded from the database by id, and
                // the queue methods use only that id. Deletes are rebuilt from the change value,
                // taken as the server SUID, together with the remote folder's server name, so they
                // need no database row.
                for (CalendarChange cal : calendarChanges) {
                    Calendar written = CalendarDbManager.getCalendar(
                                    account.getLocalCalendarStore().getDatabase(),
                                    cal.getCalendarId());

                    switch(cal.getChangeType()) {
                        case INSERTED:
                            // The true flag travels as the second pending-command argument and is
                            // passed on to the remote addCalendar call.
                            queueAddCalendar(written, true);
                            break;
                        case UPDATED:
                            queueEditCalendar(written, true);
                            break;
                        case DELETED:
                            Calendar deleted = new Calendar();
                            deleted.setSUID(cal.getChangeValue());
                            deleted.setFolderId(((EasCalendarFolder)remoteFolder).getServerName());
                            queueDeleteCalendar(deleted);
                            break;
                    }
                }
            }

            MLog.info(
                    MLog.getTag(this),
                    "Done synchronizing folder " +
                            account.getDisplayName() + ":" + folderName + " @ " +
                            new Date() + " with " + remoteCalendarCount + " new messages");

            // Listeners receive the stats before any pending-command failure is reported, so a
            // sync can show updated counts and then a failure message.
            for (ActionsListener internalListener : getListenersFor(listener)) {
                internalListener.onFolderStatsUpdated(account, folderName, calendars.size(), remoteCalendarCount);
            }

            // A flush failure does not stop the sync; its root cause becomes the folder status and
            // is sent to listeners as a failure only after the calendars are saved.
            if (commandException != null) {
                String rootMessage = getRootCauseMessage(commandException);
                MLog.error(
                        MLog.getTag(this),
                        "Root cause failure in " + account.getDisplayName() + ":" +
                                tLocalFolder.getName() + " was '" + rootMessage + "'");
                tLocalFolder.setStatus(rootMessage);
                for (ActionsListener internalListener : getListenersFor(listener)) {
                    internalListener.onFolderSyncFailed(account, folderName, rootMessage);
                }
            }

            MLog.info(
                    MLog.getTag(this),
                    "Done synchronizing folder " +
                            account.getDisplayName() + ":" + folderName);

        } catch (EmptyStreamException e) {
            // an empty response from the server is not reported as a failure
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "synchronizeCalendars: " + e.getMessage(), e);
            MLog.debug(e);
            String rootMessage = getRootCauseMessage(e);
            // The local folder is null when fetching it threw; status and last-checked time are
            // then skipped, and listeners are still told.
            if (tLocalFolder != null) {
                try {
                    tLocalFolder.setStatus(rootMessage);
                    tLocalFolder.setLastChecked(System.currentTimeMillis());
                } catch (MessagingException me) {
                    MLog.error(
                            MLog.getTag(this),
                            "Could not set last checked on folder " + account.getDisplayName() + ":" + tLocalFolder.getName() + ": " +
                                    e.getMessage());
                }
            }

            for (ActionsListener internalListener : getListenersFor(listener)) {
                internalListener.onFolderSyncFailed(account, folderName, rootMessage);
            }

            MLog.error(
                    MLog.getTag(this),
                    "Failed synchronizing folder " +
                    account.getDisplayName() + ":" + folderName + " @ " + new Date() + ": " + e.getMessage());
        } finally {
            // Closing in finally releases the local folder on success, empty response and failure
            // alike.
            CommandManagerUtils.closeFolder(tLocalFolder);
        }
        MLog.info("benchmark", "[sync] end method " + String.valueOf(System.currentTimeMillis() - startTime));

    }

    @Override
    protected PushReceiver getPushReceiver() {
        // Each call builds a new receiver bound to the application, this account and this
        // controller, which is the object that receives onCalendarsPushed.
        return new EasCalendarControllerPushReceiver(K9.app, account, this);
    }

    /**
     * The store update runs as a background command, but this method waits on a one-count latch
     * until that runnable has finished or the timeout passes. The latch is released in finally, so
     * the wait ends on success and on failure.
     */
    public void onCalendarsPushed(final EasCalendarFolder folder, final List<Calendar> calendars, final boolean newMessage) {
        MLog.info(MLog.getTag(this), "Got new pushed calendars for account " + account.getDisplayName()
        + ", folder " + folder.getName());
        final CountDownLatch latch = new CountDownLatch(1);
        String extras = account.getUuid() + "/"
                + account.getCalendarFolderName();

        CommandDescription desc =
                new CommandDescription("com.melletix.k9.Command.Calendar.arrived", extras, calendars);
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, null, new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can close whatever was opened; the
                // catch block may see it still null.
                AbstractLocalMessageFolder localFolder = null;
                try {
                    // The folder comes from the account's general local store, looked up by the
                    // remote folder's remote name, and not from the local calendar store that
                    // synchronizeFolder uses.
                    localFolder = account.getLocalStore().getFolder(folder.getRemoteName());
                    localFolder.open(OpenMode.READ_WRITE);
                    // The account's pending-update flag is cleared as soon as the folder is open,
                    // before the push state is applied.
                    account.setPendingUpdate(false);

                    // The last argument is false, which applyPushState receives as
                    // calendarDownloaded.
                    int newCount = applyPushState(folder, localFolder, calendars, newMessage, false);
                    localFolder.setLastPush(System.currentTimeMillis());
                    localFolder.setStatus(null);

                    MLog.info(MLog.getTag(this), "calendarsArrived newCount = " + newCount);

                    // Only registered listeners are notified, since this path has no per-call
                    // listener; the folder is reported as FolderType.HOLDS_CALENDAR.
                    for (ActionsListener listener : getListeners()) {
                        listener.onFolderStatusChanged(account, folder.getRemoteName(), newCount, FolderType.HOLDS_CALENDAR);
                    }
                } catch (Exception e) {
                    String rootMessage = getRootCauseMessage(e);
                    String errorMessage = "Push failed: " + rootMessage;
                    try {
                        // Try to set the folder status even if the localFolder object
                        // was never created
                        localFolder.setStatus(errorMessage );
                    } catch (Exception me) {
                        MLog.error(MLog.getTag(this), "Unable to set failed status on localFolder: " + me.getMessage());
                    }
                    for (ActionsListener listener : getListeners()) {
                        listener.onFolderSyncFailed(account, folder.getName(), errorMessage);
                    }
                } finally {
                    CommandManagerUtils.closeFolder(localFolder);
                    latch.countDown();
                }
            }
        }, ControllerType.EAS_CALENDAR_CONTROLLER);

        /*
         * Block until the runnable has finished or the wait times out.
         */
        try {
            // The wait is bounded at 10000 units of CommandManager.TIMEOUT_UNIT; after a timeout
            // or an interruption the method returns while the runnable may still be running.
            latch.await(10000L, CommandManager.TIMEOUT_UNIT);
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "Interrupted while awaiting latch release: " + e.getMessage());
        }
        MLog.info(MLog.getTag(this), "EasCalendarController.calendarsArrivedLatch released");
    }

    /**
     * Advances the local folder's push state once for each calendar in the list. Every pass reads
     * the state the previous pass stored, asks the remote folder for the next state from it, and
     * keeps the old state when the answer is null. An empty list leaves the state unchanged. The
     * returned count is never incremented by the loop.
     */
    final int applyPushState(EasCalendarFolder eFolder, AbstractLocalFolder lFolder,
                             List<Calendar> calendars, boolean newMessage, boolean calendarDownloaded)
            throws MessagingException {

        int newMessageCount = 0;
        Iterator<Calendar> eIterator = calendars.iterator();
        while(eIterator.hasNext()) {
            Calendar calendar = eIterator.next();
            String lastPushState = lFolder.getPushState();
            String newPushState = eFolder.getNewPushState(lastPushState, null);
            if(newPushState != null) {
                lFolder.setPushState(newPushState);
            }
        }
        return newMessageCount;
    }

    /**
     * Same as synchronizeAllFolders; the listener goes only into the command description and the
     * failure path.
     */
    public void synchronize(ActionsListener listener) {
        synchronizeAllFolders(listener);
    }

    /**
     * Queued as one background command. Inside it, registered listeners get onStarted, every
     * personal calendar folder is synchronized in turn with a null listener, and then they get
     * onFinished.
     */
    public void synchronizeAllFolders(final ActionsListener listener) {
        String extras = account.getUuid() + "/"
                + account.getCalendarFolderName();
        CommandDescription desc = new CommandDescription("com.melletix.k9.Command.Calendar.synchronize", extras);
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, listener, new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Set<? extends ActionsListener> listeners = getListeners();
                            for (ActionsListener listener : listeners) {
                                listener.onStarted();
                            }
                            // Passing true asks the store to refresh its namespaces from the
                            // remote side. The unchecked cast assumes every returned folder is an
                            // EasLocalCalendarFolder.
                            List<EasLocalCalendarFolder> folders = (List<EasLocalCalendarFolder>)getPersonalFolders(true);
                            for (EasLocalCalendarFolder folder : folders) {
                                // synchronizeFolder catches its own exceptions, so one failing
                                // folder neither stops the loop nor skips onFinished.
                                synchronizeFolder(folder.getName(), null);
                            }

                            listeners = getListeners();
                            for (ActionsListener listener : listeners) {
                                listener.onFinished();
                            }

                        } catch (MessagingException e) {
                            listener.onFolderSyncFailed(account, null, e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }, ControllerType.EAS_CALENDAR_CONTROLLER
        );
    }

    public List<? extends Folder> getPersonalFolders(boolean refreshRemote) throws MessagingException {
        EasLocalCalendarStore store = account.getLocalCalendarStore();
        return store.getPersonalNamespaces(refreshRemote);
    }

    /**
     * These four methods delegate to the queue methods; updateEvent and updateCalendar queue the
     * same edit command.
     */
    public void createEvent(Calendar calendar, boolean afterSync) throws MessagingException {
        queueAddCalendar(calendar, afterSync);
    }

    public void updateEvent(Calendar calendar, boolean afterSync) throws MessagingException {
        queueEditCalendar(calendar, afterSync);
    }

    public void updateCalendar(Calendar calendar, boolean afterSync) throws MessagingException {
        queueEditCalendar(calendar, afterSync);
    }

    public void deleteCalendar(Calendar calendar) throws MessagingException {
        queueDeleteCalendar(calendar);
    }

    /**
     * Queues a pending command that creates the calendar on the server.
     *
     * @param calendar Calendar to be applied for server-side update
     */
    public void queueAddCalendar(Calendar calendar, boolean afterSync) throws MessagingException {
        // Only the calendar id and flag are passed on, so the server call later works from the
        // database row as it is when the command runs.
        enqueueAdd(calendar.getCalendarId(), afterSync);
    }

    /**
     * Expects arguments[0] to be a decimal calendar id and arguments[1] to be "true" or "false",
     * as enqueueAdd writes them. A malformed id throws NumberFormatException, which the
     * MessagingException catch does not handle.
     */
    @Override
    public void processPendingCalendarCreate(final PendingCommand command) {
        String extras = account.getUuid() + "/"
                + account.getCalendarFolderName();

        CommandDescription desc = new CommandDescription("com.melletix.k9.Command.Calendar.add", extras,
                Arrays.asList(command.arguments));
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, null, new Runnable() {
            @Override
            public void run() {
                try {
                    // The calendar is reloaded from the local database by id when the command
                    // runs, so edits made after queueing are included.
                    Calendar calendar = CalendarDbManager.getCalendar(
                            account.getLocalCalendarStore().getDatabase(),
                            Long.parseLong(command.arguments[0])
                    );

                    // Boolean.parseBoolean yields true only for "true" in any letter case; every
                    // other value, null included, gives false.
                    boolean afterSync = Boolean.parseBoolean(command.arguments[1]);
                    // The remote folder is found through the account's configured calendar folder
                    // and its remote name, not through a folder id stored on the calendar.
                    EasLocalCalendarFolder localFolder = (EasLocalCalendarFolder)
                            account.getLocalCalendarStore().getLocalFolder(account.getCalendarFolderName());
                    EasCalendarFolder remoteFolder =
                            (EasCalendarFolder)
                                    account.getCalendarStore().getFolder(localFolder.getRemoteName());

                    remoteFolder.addCalendar(calendar, afterSync);

                } catch (MessagingException me) {
                    me.printStackTrace();
                    String rootMessage = getRootCauseMessage(me);
                    // A failed create is reported to all registered listeners under the account's
                    // calendar folder name.
                    for (ActionsListener listener : getListeners()) {
                        listener.onFolderSyncFailed(account, account.getCalendarFolderName(), rootMessage);
                    }
                }
            }
        }, ControllerType.EAS_CALENDAR_CONTROLLER);
    }

    /**
     * Queues a pending command that updates the calendar on the server.
     *
     * @param calendar LocalCalendar to be edited and applied for server-side update
     */
    public void queueEditCalendar(Calendar calendar, boolean afterSync) throws MessagingException {
        enqueueEdit(calendar.getCalendarId(), afterSync);
    }

    /**
     * Uses the same argument layout as the create path, but finds the remote folder by the
     * calendar's own folder id. A failure here is only printed, and no listener is told.
     */
    @Override
    public void processPendingCalendarEdit(final PendingCommand command) {
        String extras = account.getUuid() + "/"
                        + account.getCalendarFolderName();

        CommandDescription desc = new CommandDescription("com.melletix.k9.Command.Calendar.edit", extras,
                Arrays.asList(command.arguments));
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, null, new Runnable() {
            @Override
            public void run() {
                try {

                    Calendar calendar = CalendarDbManager.getCalendar(
                            account.getLocalCalendarStore().getDatabase(),
                            Long.parseLong(command.arguments[0])
                    );

                    boolean afterSync = Boolean.parseBoolean(command.arguments[1]);

                    EasCalendarFolder remoteFolder =
                            (EasCalendarFolder)
                                    account.getCalendarStore().getFolder(calendar.getFolderId());
                    remoteFolder.updateCalendar(calendar, afterSync);

                } catch (MessagingException me) {
                    me.printStackTrace();
                }
            }
        }, ControllerType.EAS_CALENDAR_CONTROLLER);
    }

    /**
     * Queues a pending command that deletes the calendar on the server.
     */
    public void queueDeleteCalendar(Calendar calendar) throws MessagingException {
        enqueueDelete(calendar);
    }

    /**
     * arguments[0] is the server SUID and arguments[1] the folder id, as enqueueDelete writes
     * them. The calendar is rebuilt from those two values alone, so the delete needs no local row.
     * Failures are only printed.
     */
    @Override
    public void processPendingCalendarDelete(final PendingCommand command) {
        String extras = account.getUuid() + "/"
                + account.getCalendarFolderName();

        CommandDescription desc = new CommandDescription("com.melletix.k9.Command.Calendar.delete", extras,
                Arrays.asList(command.arguments));
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, null, new Runnable() {
            @Override
            public void run() {
                try {

                    Calendar calendar = new Calendar();
                    calendar.setSUID(command.arguments[0]);
                    calendar.setFolderId(command.arguments[1]);

                    EasCalendarFolder remoteFolder =
                            (EasCalendarFolder) account.getCalendarStore().getFolder(calendar.getFolderId());

                    remoteFolder.deleteCalendar(calendar);

                } catch (MessagingException me) {
                    me.printStackTrace();
                }
            }
        }, ControllerType.EAS_CALENDAR_CONTROLLER);
    }

    /**
     * Queues, as a background command, the step that records a PendingCommand and then asks the
     * command manager to process pending commands. For id 42 with afterSync true the arguments are
     * {"42", "true"}, which processPendingCalendarCreate parses back.
     */
    private void enqueueAdd(final long calendarId, final boolean afterSync) {
        String extras = account.getUuid() + "/"
                + account.getCalendarFolderName();

        CommandDescription desc = new CommandDescription("com.melletix.k9.Command.Calendar.queueAdd", extras,
                Arrays.asList(calendarId));
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, null, new Runnable() {
            @Override
            public void run() {
                PendingCommand command = new PendingCommand();
                command.command = "com.melletix.k9.EasCalendarController.create";
                command.arguments = new String[] {
                        "" + calendarId,
                        String.valueOf(afterSync)
                };
                // The controller type is stored with the command, tagging it for this calendar
                // controller.
                command.controllerType = ControllerType.EAS_CALENDAR_CONTROLLER;
                K9.commandManagers.get(account.getUuid()).addPendingCommand(account, command);
                K9.commandManagers.get(account.getUuid()).processPendingCommands(account);
            }
        }, ControllerType.EAS_CALENDAR_CONTROLLER);
    }

    /**
     * Same two-step pattern as enqueueAdd; for id 7 with afterSync false the stored arguments are
     * {"7", "false"}.
     */
    private void enqueueEdit(final long calendarId, final boolean afterSync) {
        String extras = account.getUuid() + "/"
                + account.getCalendarFolderName();

        CommandDescription desc = new CommandDescription("com.melletix.k9.Command.Calendar.queueEdit", extras,
                Arrays.asList(calendarId));
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, null, new Runnable() {
            @Override
            public void run() {
                PendingCommand command = new PendingCommand();
                command.command = "com.melletix.k9.EasCalendarController.edit";
                command.arguments = new String[] {
                        "" + calendarId,
                        String.valueOf(afterSync)
                };
                command.controllerType = ControllerType.EAS_CALENDAR_CONTROLLER;
                K9.commandManagers.get(account.getUuid()).addPendingCommand(account, command);
                K9.commandManagers.get(account.getUuid()).processPendingCommands(account);
            }
        }, ControllerType.EAS_CALENDAR_CONTROLLER);
    }

    /**
     * The description carries the local id, but the stored command carries the SUID and folder id
     * read when the runnable runs. Those values must be set on the calendar by then, as
     * synchronizeFolder does for changelog deletes.
     */
    private void enqueueDelete(final Calendar calendar) {
        final long calendarId = calendar.getCalendarId();
        String extras = account.getUuid() + "/"
                + account.getCalendarFolderName();

        CommandDescription desc = new CommandDescription("com.melletix.k9.Command.Calendar.queueDelete", extras,
                Arrays.asList(calendarId));
        K9.commandManagers.get(account.getUuid()).enqueueBackground(desc, null, new Runnable() {
            @Override
            public void run() {
                PendingCommand command = new PendingCommand();
                command.command = "com.melletix.k9.EasCalendarController.delete";
                command.arguments = new String[] {
                        calendar.getSUID(),
                        calendar.getFolderId()
                };
                command.controllerType = ControllerType.EAS_CALENDAR_CONTROLLER;
                K9.commandManagers.get(account.getUuid()).addPendingCommand(account, command);
                K9.commandManagers.get(account.getUuid()).processPendingCommands(account);
            }
        }, ControllerType.EAS_CALENDAR_CONTROLLER);
    }


}
