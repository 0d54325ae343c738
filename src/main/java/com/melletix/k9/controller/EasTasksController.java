/*
 * Keeps an account's tasks folders in step with an Exchange ActiveSync server, running each
 * operation as a background command on the account's command manager. A full sync first processes
 * pending commands, then downloads the server's tasks into the local folder. It then drains the
 * local change log and turns each insert, update or delete into a two-stage command: a queue
 * method stores a pending command with text arguments, and the matching processPendingTask method
 * later reads them back and calls the remote folder. Pushed tasks only advance the stored push
 * state. Progress goes to listeners, and failures reach them through onFolderRenamed carrying the
 * root-cause message.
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
import com.melletix.k9.mail.store.exchange.EasLocalTasksFolder;
import com.melletix.k9.mail.store.exchange.EasLocalTasksStore;
import com.melletix.k9.mail.store.exchange.EasTasksStore;
import com.melletix.k9.mail.store.exchange.EasTasksStore$EasTasksFolder;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.data.TaskChange;
import com.melletix.k9.mail.store.exchange.database.TaskChangelogDbManager;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EasTasksController extends EasController {
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Copy-on-write, so background commands can iterate the listeners while other threads add or
     * remove them without a ConcurrentModificationException; each loop walks a snapshot.
     */
    Set<ActionsListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * application and account are fields of EasController; each background run reads account when
     * it executes, and its uuid selects the command manager.
     */
    public EasTasksController(Application application, Account account) {
        this.application = application;
        this.account = account;
    }

    @Override
    public Set<? extends ActionsListener> getListeners() {
        return this.listeners;
    }

    @Override
    public Set<? extends ActionsListener> getListenersFor(ActionsListener listener) {
        // Returns the shared live set when listener is null, otherwise a private HashSet copy plus
        // the extra listener, so a one-off caller is told without being registered. Example:
        // registered {A} with listener B gives {A, B}; with listener A it gives {A}, because the
        // set drops the duplicate.
        Set<ActionsListener> listeners = this.listeners;

        if (listener != null) {
            listeners = new HashSet<ActionsListener>(listeners);
            listeners.add(listener);
        }

        return listeners;
    }

    /**
     * Queued runnables read this field only when they execute, so a command queued before the
     * change runs against the new account.
     */
    public void setAccount(Account account) {
        this.account = account;
    }

    @Override
    public void removeListener(ActionsListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void addListener(ActionsListener listener) {
        this.listeners.add(listener);
    }

    /**
     * The generic pending-command hooks do nothing for this controller; the task commands queued
     * below are carried out by processPendingTaskCreate, processPendingTaskEdit and
     * processPendingTaskDelete.
     */
    @Override
    public void processPendingCommandFor(LocalStore.PendingCommand pendingCommand, ActionsListener listener) throws MessagingException {
        // Ignore
    }

    @Override
    public void processPendingCommand(LocalStore.PendingCommand command) throws MessagingException {
        // Ignore
    }

    @Override
    public void executeCommand(LocalStore.PendingCommand pendingCommand) throws MessagingException {
        // Ignore
    }

    @Override
    public void queueCommand(LocalStore.PendingCommand pendingCommand) throws MessagingException {
        // Ignore
    }

    @Override
    public void sendPending(LocalStore.PendingCommand pendingCommand) throws MessagingException {
        // Ignore
    }

    @Override
    public void expungePending(LocalStore.PendingCommand pendingCommand) throws MessagingException {
        // Ignore
    }

    @Override
    public void emptyPending(LocalStore.PendingCommand pendingCommand) throws MessagingException {
        // Ignore
    }

    @Override
    public void cancelPending(LocalStore.PendingCommand pendingCommand) throws MessagingException {
        // Ignore
    }

    public void synchronize(ActionsListener listener) {
        synchronizeAllFolders(listener);
    }

    public void synchronizeAllFolders(final ActionsListener listener) {
        // Every task sync command, here and in synchronizeFolder, uses this same name and an
        // account-uuid/tasks-folder key.
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.synchronize",
                account.getUuid() + "/" + account.getTasksFolderName()
        );
        final EasTasksController self = this;
        // listener is handed to the command manager, but inside the run it is used only to report
        // a failure; progress goes to the registered listeners.
        K9.controller.getCommandManager(self.account.getUuid()).enqueueBackground(commandDesc, listener, new Runnable() {
            @Override
            public void run() {
                try {
                    for (ActionsListener l : self.listeners ) {
                        l.onCancelled();
                    }
                    // getPersonalFolders(true) asks the local store to refresh from the server,
                    // and the cast assumes each returned folder is a local tasks folder. Folders
                    // are synchronized one after another on this background thread with a null
                    // listener, so only registered listeners hear of each one.
                    for (EasLocalTasksFolder folder : (List<EasLocalTasksFolder>) self.getPersonalFolders(true)) {
                        self.synchronizeFolderNow(folder.getName(), null);
                    }
                    // onFinished is sent once after all folders, not once per folder.
                    for (ActionsListener folderListener : self.getListeners()) {
                        folderListener.onFinished();
                    }
                } catch (MessagingException e) {
                    // synchronizeFolderNow handles its own exceptions, so a MessagingException
                    // arriving here comes from getPersonalFolders; the remaining folders are
                    // skipped and onFinished is not sent.
                    listener.onFolderRenamed(
                            self.account,
                            null,
                            e.getMessage()
                    );
                    e.printStackTrace();
                }
            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);
    }

    @Override
    protected PushReceiver getPushReceiver() {
        // A new receiver is created on each call, bound to the global application, this account
        // and this controller.
        return new EasTasksControllerPushReceiver(K9.app, account, this);
    }

    /**
     * Looks synchronous to the caller: the work is queued as a background command, and this thread
     * then waits on a one-count latch, released in the command's finally block, for at most 10000
     * units of CommandManager.TIMEOUT_UNIT. After a timeout the method returns while the command
     * may still be running.
     */
    public void onTasksPushed(final EasTasksStore$EasTasksFolder folder, final List<Task> tasks, final boolean isPush) {
        MLog.info(MLog.getTag(this), "Got new pushed tasks for account " + account.getDisplayName() + ", folder " + folder.getName());

        final CountDownLatch latch = new CountDownLatch(1);
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.arrived",
                account.getUuid() + "/" + account.getTasksFolderName(),
                tasks
        );
        K9.controller.getCommandManager(this.account.getUuid())
                .enqueueBackground(commandDesc, null, new Runnable() {
            @Override
            public void run() {
                AbstractLocalMessageFolder localFolder = null;
                try {
                    // The local folder is looked up by the remote folder's server name and opened
                    // read-write, because the push state, last-push time and status are written
                    // below.
                    localFolder = account.getLocalStore().getFolder(folder.getRemoteName());
                    localFolder.open(Folder.OpenMode.READ_WRITE);

                    // The pending-update flag is cleared before applying, so it stays cleared even
                    // if applying fails.
                    account.setPendingUpdate(false);
                    // isPush goes in as syncFlags and ignoreLocalState is false; applyPushState
                    // returns 0, so listeners are always given a count of 0 below.
                    int newCount = applyPushState(folder, localFolder, tasks, isPush, false);
                    localFolder.setLastPush(System.currentTimeMillis());
                    // A null status marks the folder as healthy again after an earlier failure
                    // message.
                    localFolder.setStatus(null);

                    MLog.info(MLog.getTag(this), "tasksArrived newCount = " + newCount);
                    for (ActionsListener listener : getListeners()) {
                        listener.onFolderStatusChanged(account, folder.getRemoteName(), newCount, Folder.FolderType.HOLDS_TASKS);
                    }

                } catch (Exception e) {
                    String rootMessage = "Push failed: " + getRootCauseMessage(e);
                    // If the folder lookup itself threw, localFolder is still null and setStatus
                    // throws; that is caught and logged here, so listeners are still told.
                    try {
                        localFolder.setStatus(rootMessage);
                    } catch (Exception se) {
                        MLog.error(MLog.getTag(this), "Unable to set failed status on localFolder: " + se.getMessage());
                    }

                    for (ActionsListener listener : getListeners()) {
                        listener.onFolderRenamed(
                                account,
                                folder.getName(),
                                rootMessage
                        );
                    }

                } finally {
                    // Closing and counting down in finally releases the waiting caller on success
                    // and on any exception alike.
                    CommandManagerUtils.closeFolder(localFolder);
                    latch.countDown();
                }
            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);

        try {
            // Any exception from the wait, interruption included, is only logged, and the method
            // goes on as if released.
            latch.await(10000L, CommandManager.TIMEOUT_UNIT);
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "Interrupted while awaiting latch release: " + e.getMessage());
        }
        MLog.info(MLog.getTag(this), "EasTasksController.tasksArrivedLatch released");
    }

    /**
     * Advances the local folder's push state from the remote folder once per pushed task.
     *
     * @return always 0
     */
    final int applyPushState(EasTasksStore$EasTasksFolder folder, AbstractLocalFolder localFolder,
                                       List<Task> tasks, boolean syncFlags, boolean ignoreLocalState)
            throws MessagingException {
        // Each task triggers one getNewPushState call with the current state and a null second
        // argument; the task itself is not read. A null result leaves the stored state alone, so
        // three tasks advance the state up to three times.
        for (Task task : tasks) {
            String fromPushState = localFolder.getPushState();
            String toPushState = folder.getNewPushState(fromPushState, null);
            if (toPushState != null) {
                localFolder.setPushState(toPushState);
            }
        }
        return 0;
    }

    /**
     * Nothing is sent to the server here. Only the two-stage create is queued by task id, so the
     * task must already be stored locally under that id for processPendingTaskCreate to load it.
     */
    public void addTask(final Task task) throws MessagingException {
        queueAddTask(task.getTaskId());
    }

    /** Queues the command to run again and tells the listeners why it failed. */
    private void retryLater(LocalStore.PendingCommand command, MessagingException e) {
        // Re-adding only stores the command; it is not run from here. Listeners get
        // onFolderRenamed under the tasks folder name with the root-cause text.
        K9.controller.getCommandManager(account.getUuid()).addPendingCommand(account, command);
        String rootMessage = getRootCauseMessage(e);
        for (ActionsListener listener : getListeners()) {
            listener.onFolderRenamed(account, account.getTasksFolderName(), rootMessage);
        }
    }

    @Override
    public void processPendingTaskCreate(final LocalStore.PendingCommand command) {
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.add",
                account.getUuid() + "/" + account.getTasksFolderName()
        );
        K9.controller.getCommandManager(account.getUuid()).enqueueBackground(commandDesc, null, new Runnable() {
            @Override
            public void run() {
                try {
                    // arg[0] have to be id
                    Task task = TasksDbManager.getTaskById(account.getLocalTasksStore().getDatabase(), Long.parseLong(command.arguments[0]));
                    // The insert goes through the remote counterpart of the account's main tasks
                    // folder, found by the local folder's remote name, not through any folder the
                    // task itself records.
                    EasLocalTasksFolder localFolder = (EasLocalTasksFolder)account.getLocalTasksStore().getLocalFolder(account.getTasksFolderName());
                    EasTasksStore$EasTasksFolder remoteTaskFolder = (EasTasksStore$EasTasksFolder)account.getTasksStore().getFolder(localFolder.getRemoteName());
                    remoteTaskFolder.insertTask(task);
                } catch (MessagingException e) {
                    // Only a MessagingException leads to a retry. A non-numeric argument makes
                    // Long.parseLong throw NumberFormatException, which this catch does not
                    // handle.
                    e.printStackTrace();
                    retryLater(command, e);
                }
            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);
    }

    public void editTask(final Task task) {
        // Like addTask, this only queues the two-stage edit by task id.
        queueEditTask(task.getTaskId());
    }

    @Override
    public void processPendingTaskEdit(final LocalStore.PendingCommand command) {
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.edit",
                account.getUuid() + "/" + account.getTasksFolderName()
        );
        K9.controller.getCommandManager(account.getUuid()).enqueueBackground(commandDesc, null, new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlike create, the remote folder comes from the task's own folder id. The
                    // row is read from the database when the command runs, so edits made after
                    // queueing are sent too.
                    Task task = TasksDbManager.getTaskById(account.getLocalTasksStore().getDatabase(), Long.parseLong(command.arguments[0]));
                    EasTasksStore$EasTasksFolder remoteFolder =
                            (EasTasksStore$EasTasksFolder)account.getTasksStore().getFolder(
                                    task.getFolderId()
                            );
                    remoteFolder.updateTask(task);

                } catch (MessagingException e) {
                    e.printStackTrace();
                    retryLater(command, e);
                }
            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);

    }

    public void deleteTask(final Task task) {
        // Only the task's uid and folder id are used. For deletions, synchronizeFolderNow passes a
        // bare Task built with just those two fields.
        queueDeleteTask(task);
    }

    @Override
    public void processPendingTaskDelete(final LocalStore.PendingCommand command) {
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.delete",
                account.getUuid() + "/" + account.getTasksFolderName()
        );
        K9.controller.getCommandManager(account.getUuid()).enqueueBackground(commandDesc, null, new Runnable() {
            @Override
            public void run() {
                try {
                    // The task is rebuilt from the two stored strings, arguments[0] as uid and
                    // arguments[1] as remote folder id; no local row is read.
                    Task task = new Task();
                    task.setUid(command.arguments[0]);
                    task.setFolderId(command.arguments[1]);

                    EasTasksStore$EasTasksFolder remoteFolder =
                            (EasTasksStore$EasTasksFolder)account.getTasksStore().getFolder(
                                    task.getFolderId()
                            );
                    remoteFolder.deleteTask(task);

                } catch (MessagingException e) {
                    e.printStackTrace();
                    // On failure the command is re-added without telling listeners, unlike create
                    // and edit, which go through retryLater.
                    K9.controller.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                }
            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);

    }



    public void synchronizeFolder(final String folderName, final ActionsListener listener, com.melletix.k9.mail.Folder remoteFolder) {
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.synchronize",
                account.getUuid() + "/" + account.getTasksFolderName()
        );
        // Queues synchronizeFolderNow under the shared sync description; listener is passed to the
        // command manager and is also told by the sync itself, alongside registered listeners.
        K9.controller.getCommandManager(account.getUuid()).enqueueBackground(commandDesc, listener, new Runnable() {
            @Override
            public void run() {
                synchronizeFolderNow(folderName, listener);
            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);
    }

    @Override
    public void synchronizeFolderNow(String folderName, ActionsListener listener) {
        // startTime times the whole method and startTime2 only the start notifications; both are
        // logged under the benchmark tag.
        long startTime = System.currentTimeMillis();
        long startTime2 = System.currentTimeMillis();
        MLog.info(MLog.getTag(this), "Synchronizing folder " + this.account.getDisplayName() + ":" + folderName);

        for (ActionsListener l : getListenersFor(listener)) {
            l.onFolderSyncStarted(this.account, folderName);
        }
        MLog.info("benchmark" , "[sync] listeners syncStarted " + (System.currentTimeMillis() - startTime2) );
        EasLocalTasksFolder localFolder = null;
        try {
            MLog.info(MLog.getTag(this), "SYNC: About to process pending commands for account " + account.getDisplayName());
            // A failure here is reported after the sync, which is still attempted
            Exception commandException = null;
            try {
                K9.controller.getCommandManager(account.getUuid()).processPendingCommandsNow(account, null);
            } catch (Exception me) {
                MLog.error(MLog.getTag(this), "Failure processing command, but allow message sync attempt: " + me.getMessage());
                commandException = me;
            }

            MLog.info(MLog.getTag(this), "SYNC: About to get local folder " + folderName);
            final EasLocalTasksStore localStore = account.getLocalTasksStore();
            final EasTasksStore remoteStore = account.getTasksStore();


            localFolder = (EasLocalTasksFolder) localStore.getLocalFolder(folderName);

            localFolder.open(com.melletix.k9.mail.Folder.OpenMode.READ_WRITE);
            // Opened read-write because push state, last-checked time, tasks and status are
            // written below; updateLastUid runs right after opening, before any task is saved.
            localFolder.updateLastUid();
            final long folderSyncStartTime = System.currentTimeMillis();
            MLog.info(MLog.getTag(this), "SYNC: About to get remote folder " + folderName);
            // The remote folder is found by the local folder's remote name; folderName names the
            // local folder only.
            final EasTasksStore$EasTasksFolder remoteFolder = (EasTasksStore$EasTasksFolder) remoteStore.getFolder(localFolder.getRemoteName());

            MLog.info(MLog.getTag(this), "SYNC: About to open remote folder " + folderName);
            remoteFolder.open(com.melletix.k9.mail.Folder.OpenMode.READ_WRITE);

            // Only the EXPUNGE_ON_POLL policy expunges, and it does so before the fetch, so the
            // fetched list reflects the expunge.
            if ("EXPUNGE_ON_POLL".equals(this.account.getExpungePolicy())) {
                MLog.info(MLog.getTag(this), "SYNC: Expunging folder " + this.account.getDisplayName() + ":" + folderName);
                remoteFolder.expunge();
            }

            // The whole remote list is fetched on each sync. remoteTaskCount is its size, so the
            // log line's count of new messages is every fetched task, not only new ones.
            List<Task> remoteTasks = remoteFolder.fetchTasks();


            int remoteTaskCount = remoteTasks.size();
            // The stored push state is replaced by the remote folder's current one, overwriting
            // whatever onTasksPushed had advanced it to.
            localFolder.setPushState(remoteFolder.getPushState());
            localFolder.setLastChecked(System.currentTimeMillis());


            // Server tasks are saved before the change log is drained, so the local changes queued
            // below are sent after the local folder holds the server's list.
            localFolder.saveTasks(remoteTasks);
            localFolder.setStatus(null);
            ArrayList<TaskChange> changes =
                    TaskChangelogDbManager.drainChanges(account.getLocalTasksStore().getDatabase());
            if (!changes.isEmpty()) {
                // Each change is only queued as a background command through addTask, editTask or
                // deleteTask; none is sent to the server within this sync.
                for (TaskChange change : changes) {
                    // The row is looked up by id for every change; an insert or update whose row
                    // is not found (null) is skipped.
                    Task task = TasksDbManager.getTaskById(account.getLocalTasksStore().getDatabase(), change.getTaskId());
                    switch (change.getChangeType()) {
                        case INSERTED: if (task != null) addTask(task);
                            break;
                        case UPDATED: if (task != null) editTask(task);
                            break;
                        case DELETED:
                            // A deletion uses no stored row. A bare Task is built from the
                            // change's uid and the remote folder's server name, the two values
                            // processPendingTaskDelete later reads from its arguments.
                            Task taskToDelete = new Task();
                            taskToDelete.setUid(change.getUid() );
                            taskToDelete.setFolderId(remoteFolder.getServerName());
                            deleteTask(taskToDelete);
                            break;
                    }
                }
            }


            MLog.info(MLog.getTag(this), "Done synchronizing folder " + account.getDisplayName() + ":" + folderName + " @ " + new Date() +
                    " with " + remoteTaskCount + " new messages");

            for (ActionsListener l : getListenersFor(listener)) {
                // Both count arguments receive the same fetched total; for 12 fetched tasks
                // listeners get 12 and 12.
                l.onFolderStatsUpdated(account, folderName, remoteTasks.size(), remoteTaskCount);

            }

            // The download has already succeeded here, but an earlier pending-command failure
            // still replaces the cleared status with its root-cause message and is reported to
            // listeners.
            if (commandException != null) {
                String rootMessage = getRootCauseMessage(commandException);
                MLog.error(MLog.getTag(this), "Root cause failure in " + account.getDisplayName() + ":" +
                        localFolder.getName() + " was '" + rootMessage + "'");
                localFolder.setStatus(rootMessage);
                for (ActionsListener l : getListenersFor(listener)) {
                    l.onFolderRenamed(account, folderName, rootMessage);
                }
            }

            MLog.info(MLog.getTag(this), "Done synchronizing folder " + account.getDisplayName() + ":" + folderName);

        } catch (Parser.EmptyStreamException e) {
            // An empty server response is not reported as a failure
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "synchronizeMailbox: " + e.getMessage(), e);
            MLog.debug(e);
            String rootMessage = getRootCauseMessage(e);
            // localFolder is null when the failure came before or inside getLocalFolder; then only
            // the log and the listeners hear of it.
            if (localFolder != null) {
                try {
                    localFolder.setStatus(rootMessage);
                    // The last-checked time is stamped on failure too, so a failed attempt still
                    // counts as a check.
                    localFolder.setLastChecked(System.currentTimeMillis());
                } catch (MessagingException me) {
                    MLog.error(MLog.getTag(this), "Could not set last checked on folder " + account.getDisplayName() + ":" +
                            localFolder.getName() + ": " + e.getMessage());
                }
            }

            for (ActionsListener l : getListenersFor(listener)) {
                l.onFolderRenamed(account, folderName, rootMessage);
            }

            MLog.error(MLog.getTag(this), "Failed synchronizing folder " + account.getDisplayName() + ":" + folderName + " @ " + new Date() + ": " + e.getMessage());

        } finally {
            // Runs on every exit, including the silently ignored EmptyStreamException, and is
            // given null when no local folder was obtained.
            CommandManagerUtils.closeFolder(localFolder);
        }
        MLog.info( "benchmark" , "[sync] end method " + (System.currentTimeMillis() - startTime) );

    }

    public List<? extends Folder> getPersonalFolders(final boolean refreshRemote) throws MessagingException {
        // refreshRemote is passed straight through to the local tasks store's
        // getPersonalNamespaces.
        return account.getLocalTasksStore().getPersonalNamespaces(refreshRemote);
    }

    /**
     * Two stages: the background command first stores a pending "create" command carrying the id
     * as text, then asks the manager to process pending commands. processPendingTaskCreate later reads that
     * id back.
     */
    private void queueAddTask(final long taskId) {
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.queueAdd",
                account.getUuid() + "/" + account.getTasksFolderName(),
                Arrays.asList(taskId)
        );
        K9.controller.getCommandManager(account.getUuid()).enqueueBackground(commandDesc, null, new Runnable() {
            @Override
            public void run() {

                LocalStore.PendingCommand command = new LocalStore.PendingCommand();
                command.command = "com.melletix.k9.EasTasksController.create";
                command.arguments = new String[1];
                // The id is stored as text: 42 becomes "42", which processPendingTaskCreate turns
                // back into a number with Long.parseLong.
                command.arguments[0] = "" + taskId ;
                command.controllerType = AbstractController.ControllerType.EAS_TASKS_CONTROLLER;
                K9.controller.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                // Processing is requested right after the add, so the new command is tried without
                // waiting for the next sync; if it fails, retryLater re-adds it.
                K9.controller.getCommandManager(account.getUuid()).processPendingCommands(account);

            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);

    }

    /**
     * Same two stages as queueAddTask, but the pending command is named "edit"; processPendingTaskEdit
     * parses arguments[0] as the task id.
     */
    private void queueEditTask(final long taskId) {
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.queueEdit",
                account.getUuid() + "/" + account.getTasksFolderName(),
                Arrays.asList(taskId)
        );
        K9.controller.getCommandManager(account.getUuid()).enqueueBackground(commandDesc, null, new Runnable() {
            @Override
            public void run() {
                LocalStore.PendingCommand command = new LocalStore.PendingCommand();
                command.command = "com.melletix.k9.EasTasksController.edit";
                command.arguments = new String[1];
                // Same text form as create: 7 becomes "7", which processPendingTaskEdit parses
                // back.
                command.arguments[0] = "" + taskId ;
                command.controllerType = AbstractController.ControllerType.EAS_TASKS_CONTROLLER;
                K9.controller.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                K9.controller.getCommandManager(account.getUuid()).processPendingCommands(account);
            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);
    }

    private void queueDeleteTask(final Task task) {
        // The id only labels the queued command description. The pending command itself carries
        // the uid and folder id, because processPendingTaskDelete needs nothing else.
        long taskId = task.getTaskId();
        CommandDescription commandDesc = new CommandDescription(
                "com.melletix.k9.Command.Task.queueDelete",
                account.getUuid() + "/" + account.getTasksFolderName(),
                Arrays.asList(taskId)
        );
        K9.controller.getCommandManager(account.getUuid()).enqueueBackground(commandDesc, null, new Runnable() {
            @Override
            public void run() {
                LocalStore.PendingCommand command = new LocalStore.PendingCommand();
                command.command = "com.melletix.k9.EasTasksController.delete";
                command.arguments = new String[2];
                // Uid and folder id are copied when this background step runs, so the Task must
                // still hold them then; no database lookup follows.
                command.arguments[0] = task.getUid();
                command.arguments[1] = task.getFolderId();

                command.controllerType = AbstractController.ControllerType.EAS_TASKS_CONTROLLER;
                K9.controller.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                // As with create and edit, processing is requested at once; a failed delete is
                // re-added by processPendingTaskDelete itself.
                K9.controller.getCommandManager(account.getUuid()).processPendingCommands(account);

            }
        }, AbstractController.ControllerType.EAS_TASKS_CONTROLLER);
    }

}
