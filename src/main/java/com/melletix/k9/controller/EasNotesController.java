/*
 * Keeps a notes account's local store and server folder in step, and turns local note edits into
 * queued server calls. A folder sync runs pending commands, fetches the server's notes and saves
 * them locally. It then reads the recorded local changes and turns each into a queued add, edit or
 * delete. Each queue method stores a pending command through the account's command manager and
 * then asks it to process pending commands. The processPendingNote methods do the matching server
 * call, and they re-add their command when a MessagingException is thrown. Pushed notes arrive
 * through notifyNotesArrived, which blocks its caller on a latch while a background task applies
 * them.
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
import com.melletix.k9.mail.store.exchange.EasLocalNotesFolder;
import com.melletix.k9.mail.store.exchange.EasLocalNotesStore;
import com.melletix.k9.mail.store.exchange.EasNotesStore;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.data.NoteChange;
import com.melletix.k9.mail.store.exchange.database.NoteChangelogDbManager;
import com.melletix.k9.mail.store.exchange.database.NotesDbManager;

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

/**
 * The account field is reassigned by setAccount, and each command description is built from the
 * account uuid plus the notes folder name when the work is queued. Swapping the account changes
 * the keys and stores used by work queued after the swap.
 */
public class EasNotesController extends EasController {
    /**
     * A CopyOnWriteArraySet, so an add or remove during a notification loop does not affect a loop
     * already in progress, and registering the same listener twice keeps one entry.
     */
    Set<ActionsListener> listeners = new CopyOnWriteArraySet<>();
    private final ExecutorService executor;

    public EasNotesController(Application application, Account account) {
        super();
        this.executor = Executors.newCachedThreadPool();
        this.application = application;
        this.account = account;
    }

    @Override
    public Set<? extends ActionsListener> getListeners(){
        return listeners;
    }

    @Override
    public Set<? extends ActionsListener> getListenersFor(ActionsListener listener) {
        Set<ActionsListener> result;
        if (listener == null) {
            result = listeners;
        } else {
            result = new HashSet<>(listeners);
            result.add(listener);
        }
        return result;
    }

    public void setAccount(Account account){
        this.account = account;
    }

    public void queueSynchronizeFolder(String folderName, ActionsListener listener, Folder folder){
        // The description key uses the account's notes folder name, not folderName, so every
        // queued note sync for one account shares a key. For example, uuid "u1" with notes folder
        // "Notes" gives "u1/Notes".
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.synchronize", account.getUuid() + "/" + account.getNotesFolderName());
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, listener, new Runnable() {
            @Override
            public void run() {
                synchronizeFolderNow(folderName, listener);
            }
        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);
    }

    @Override
    public void synchronizeFolderNow(final String folderName, final ActionsListener listener) {
        long startTime = System.currentTimeMillis();
        long listenersStartTime = System.currentTimeMillis();
        MLog.info(MLog.getTag(this), "Synchronizing folder " + account.getDescription() + ":" + folderName);
        for (ActionsListener l : getListenersFor(listener)) {
            l.onFolderSyncStarted(account, folderName);
        }
        MLog.info("benchmark", "[sync] listeners syncStarted " + (System.currentTimeMillis() - listenersStartTime));

        EasLocalNotesFolder tLocalFolder = null;
        Folder tRemoteFolder = null;
        try {
            MLog.info(MLog.getTag(this), "SYNC: About to process pending commands for account " + account.getDescription());
            // A failure here does not stop the sync; it is reported once the sync is done
            Exception commandRootFailure = null;
            try {
                // Pending commands for the account run before the fetch, with no listener. Their
                // failure is held in commandRootFailure so that the note sync still proceeds.
                K9.app.getCommandManager(account.getUuid()).processPendingCommandsNow(account, null);
            } catch (Exception e) {
                MLog.error(MLog.getTag(this), "Failure processing command, but allow message sync attempt: " + e.getMessage());
                commandRootFailure = e;
            }

            MLog.info(MLog.getTag(this), "SYNC: About to get local folder " + folderName);
            EasLocalNotesStore localNotesStore = account.getLocalNotesStore();
            EasNotesStore notesStore = account.getNotesStore();

            // If findFolder returns null, the open call throws a NullPointerException. The generic
            // catch handles it, and because tLocalFolder is then null it skips the status update.
            tLocalFolder = (EasLocalNotesFolder) localNotesStore.findFolder(folderName);
            final EasLocalNotesFolder localFolder = tLocalFolder;
            tLocalFolder.open(Folder.OpenMode.READ_WRITE);

            localFolder.updateLastUid();

            System.currentTimeMillis();

            MLog.info(MLog.getTag(this), "SYNC: About to get remote folder " + folderName);
            // The remote folder is looked up by the local folder's remote name, not by folderName.
            final Folder remoteFolder =
                    notesStore.getFolder(localFolder.getRemoteName());
            tRemoteFolder = remoteFolder;

            MLog.info(MLog.getTag(this), "SYNC: About to open remote folder " + folderName);
            remoteFolder.open(Folder.OpenMode.READ_WRITE);

            // The constant is compared first, so a null expunge policy just skips the expunge.
            if ("EXPUNGE_ON_POLL".equals(account.getExpungePolicy())) {
                MLog.info(MLog.getTag(this), "SYNC: Expunging folder " + account.getDescription() + ":" + folderName);
                remoteFolder.expunge();
            }

            // This cast assumes the notes store hands back an EasNotesFolder. Any other type
            // throws a ClassCastException into the generic catch.
            EasNotesStore.EasNotesFolder easRemoteFolder = ((EasNotesStore.EasNotesFolder) remoteFolder);
            List<Note> shinyNewNotes = easRemoteFolder.fetchNotes();
            // newNotes is simply the number of notes fetched in this pass, and it is passed twice
            // to onFolderStatsUpdated below.
            final int newNotes = shinyNewNotes.size();
            // The push state is copied from the remote folder after the fetch. Setting the status
            // to null clears any error left by an earlier failed sync.
            localFolder.setPushState(easRemoteFolder.getPushState());
            localFolder.setLastChecked(System.currentTimeMillis());
            localFolder.saveNotes(shinyNewNotes);
            localFolder.setStatus(null);

            // Send the locally made note changes to the server
            ArrayList<NoteChange> changes = NoteChangelogDbManager.drainChanges(account.getLocalNotesStore().getDatabase());
            // Each change is matched to its note row by id. Inserts and updates are skipped when
            // that row is missing. Deletes instead rebuild a note from the uid stored in the
            // change, so they still go out after the row is gone.
            if(!changes.isEmpty()){
                for(NoteChange noteChange : changes){
                    Note note = NotesDbManager.getNoteById(account.getLocalNotesStore().getDatabase(), noteChange.getNoteId());
                    switch (noteChange.getChangeType()){
                        case INSERTED:{
                            if (note != null) addNote(note);
                            break;
                        }
                        case UPDATED:{
                            if (note != null) editNote(note);
                            break;
                        }
                        case DELETED:{
                            Note deletedNote = new Note();
                            deletedNote.setUid(noteChange.getNoteUid());
                            // The delete is aimed at this remote folder's server name.
                            // processPendingNoteDelete later reads it back from arguments[1] to
                            // pick the server folder.
                            deletedNote.setFolderId(easRemoteFolder.getServerName());
                            EasNotesController.this.deleteNote(deletedNote);
                            break;
                        }
                    }
                }
            }


            MLog.info(MLog.getTag(this), "Done synchronizing folder " + account.getDescription() + ":" + folderName + " @ " + new Date()
                    + " with " + newNotes + " new messages");

            for (ActionsListener l : getListenersFor(listener)) {
                l.onFolderStatsUpdated(account, folderName, shinyNewNotes.size(), newNotes);
            }

            // A command failure is reported only after a sync that otherwise succeeded. It
            // overwrites the null status set above and reaches listeners through onFolderRenamed
            // with the root cause message.
            if (commandRootFailure != null) {
                String rootCauseMessage = getRootCauseMessage(commandRootFailure);
                MLog.error(MLog.getTag(this), "Root cause failure in "
                        + account.getDescription() + ":" + localFolder.getName() + " was '" + rootCauseMessage + "'");
                localFolder.setStatus(rootCauseMessage);
                for (ActionsListener l : getListenersFor(listener)) {
                    l.onFolderRenamed(account, folderName, rootCauseMessage);
                }
            }

            MLog.info(MLog.getTag(this), "Done synchronizing folder " + account.getDescription() + ":" + folderName);

        } catch (Parser.EmptyStreamException e) {
            // An empty response stream ends the sync without reporting an error
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "synchronizeMailbox: " + e.getMessage(), e);
            MLog.debug(e);
            // The folder status and the listener message both get the root cause message of the
            // exception.
            String rootMessage = getRootCauseMessage(e);
            String errorMessage = rootMessage;
            // tLocalFolder is still null if the failure came before findFolder returned or if
            // findFolder found nothing, and then no status can be written.
            if (tLocalFolder != null) {
                try {
                    tLocalFolder.setStatus(errorMessage);
                    tLocalFolder.setLastChecked(System.currentTimeMillis());
                } catch (MessagingException me) {
                    MLog.error(MLog.getTag(this), "Could not set last checked on folder " +
                            account.getDescription() + ":" + tLocalFolder.getName() + ": " + e.getMessage());
                }
            }

            for (ActionsListener l : getListenersFor(listener)) {
                l.onFolderRenamed(account, folderName, errorMessage);
            }

            MLog.error(MLog.getTag(this), "Failed synchronizing folder " + account.getDescription() +
                    ":" + folderName + " @ " + new Date() + ": " + e.getMessage());

        }
        finally {
            // This runs on every path, including the quiet EmptyStreamException exit. tLocalFolder
            // or tRemoteFolder may still be null here if the sync failed before they were
            // assigned.
            CommandManagerUtils.closeFolder(tLocalFolder);
            CommandManagerUtils.closeFolder(tRemoteFolder);
        }
        // Logs the total elapsed milliseconds since the method started, measured after the folders
        // are closed.
        MLog.info("benchmark", "[sync] end method "  + (System.currentTimeMillis() - startTime));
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
        // The added listener is seen by later notification loops, but not by a loop already
        // iterating the set.
        listeners.add(listener);

    }

    @Override
    public void removeListener(ActionsListener listener) {
        listeners.remove(listener);
    }

    public void synchronize(ActionsListener listener) {
        // Same as synchronizeAllFolders, whose listener argument is used only by the command
        // manager and for a folder-list failure.
        synchronizeAllFolders(listener);
    }

    public void synchronizeAllFolders(final ActionsListener listener){
        // Everything runs as one background task. Each registered listener gets onCancelled, then
        // each personal folder is synced in turn, then each registered listener gets onFinished.
        // Null is passed as the per-folder listener, so per-folder callbacks reach only registered
        // listeners. synchronizeFolderNow catches its own exceptions, so one failing folder does
        // not stop the rest. Only a MessagingException from listing the folders skips onFinished.
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.synchronize", account.getUuid() + "/" + account.getNotesFolderName());
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, listener, new Runnable() {
            @Override
            public void run() {
                try {
                    for (ActionsListener l : listeners) {
                        l.onCancelled();
                    }

                    // refreshRemote is true, so the namespace list is requested with a remote
                    // refresh before the folders are synced.
                    List<EasLocalNotesFolder> folders = (List<EasLocalNotesFolder>) getPersonalFolders(true);
                    for (EasLocalNotesFolder folder : folders) {
                        synchronizeFolderNow(folder.getName(), null);
                    }
                    for (ActionsListener l : listeners) {
                        l.onFinished();
                    }
                } catch (MessagingException e) {
                    listener.onFolderRenamed(account, null, e.getMessage());
                    e.printStackTrace();
                }

            }

        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);

    }

    @Override
    protected PushReceiver getPushReceiver() {
        // Each call builds a new receiver bound to this controller and its current account.
        return new EasNotesControllerPushReceiver(K9.app, account, this);
    }

    /**
     * The caller blocks until the background task finishes or the latch wait times out, whichever
     * comes first.
     */
    public void notifyNotesArrived(final EasNotesStore.EasNotesFolder folder, final List<Note> notes, final boolean arrivedZeroNotes) {
        MLog.info(MLog.getTag(this), "Got new pushed notes for account "
                + account.getDescription() + ", folder " + folder.getName());

        // The latch count of one is released in the task's finally, so it is released on success
        // and on failure.
        final CountDownLatch notesArrivedLatch = new CountDownLatch(1);
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.arrived", account.getUuid() + "/" + account.getNotesFolderName(), notes);
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null, new Runnable() {
            @Override
            public void run() {
                AbstractLocalMessageFolder localFolder = null;
                try {

                    // The folder is looked up in account.getLocalStore() by the pushed folder's
                    // remote name, not in the local notes store used by the sync.
                    localFolder = account.getLocalStore().getFolder(folder.getRemoteName());
                    localFolder.open(Folder.OpenMode.READ_WRITE);
                    account.setPendingUpdate(false);

                    // evenIfUnsubscribed is passed as false. The returned count becomes the value
                    // reported to listeners.
                    final int newCount = applyPushedNotes(folder, localFolder, notes, arrivedZeroNotes, false);

                    // The push time is recorded and any earlier error status is cleared only after
                    // the notes are applied without an exception.
                    localFolder.setLastPush(System.currentTimeMillis());
                    localFolder.setStatus(null);

                    MLog.info(MLog.getTag(this), "notesArrived newCount = " + newCount);
                    for (ActionsListener listener : getListeners()) {
                        listener.onFolderStatusChanged(account, folder.getRemoteName(), newCount, Folder.FolderType.HOLDS_NOTES);
                    }

                } catch (Exception e) {
                    String rootMessage = getRootCauseMessage(e);
                    String errorMessage = "Push failed: " + rootMessage;
                    try {
                        // If getFolder threw, localFolder is still null here. The inner catch then
                        // logs the resulting exception, and listeners are still told below.
                        localFolder.setStatus(errorMessage);
                    } catch (Exception me) {
                        MLog.error(MLog.getTag(this), "Unable to set failed status on localFolder: " + me.getMessage());
                    }
                    for (ActionsListener listener : getListeners()) {
                        listener.onFolderRenamed(account, folder.getName(), errorMessage);
                    }
                } finally {
                    // The folder is closed before the latch is released, so the waiting caller
                    // resumes only after the close.
                    CommandManagerUtils.closeFolder(localFolder);
                    notesArrivedLatch.countDown();
                }
            }
        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);
        try {
            // The wait is 10000 units of CommandManager.TIMEOUT_UNIT, and its boolean result is
            // ignored. An interrupt or other exception is logged, and the method returns normally
            // in every case.
            notesArrivedLatch.await(10000L, CommandManager.TIMEOUT_UNIT);
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "Interrupted while awaiting latch release: " + e.getMessage());
        }

        MLog.info(MLog.getTag(this), "EasNotesController.notesArrivedLatch released");
    }


    /**
     * Loops once per note, asking the remote folder for a new push state derived from the local
     * folder's current state, and saves any non-null result. The next pass then builds on that
     * saved state. An empty list leaves the push state unchanged. The method returns 0 on every
     * path, and notifyNotesArrived reports that 0 as newCount.
     */
    final int applyPushedNotes(final EasNotesStore.EasNotesFolder remoteFolder,
                                                   final AbstractLocalFolder localFolder, List<Note> notes,
                                                   boolean arrivedZeroNotes, boolean evenIfUnsubscribed) throws MessagingException {

        String pushState;

        for(Note note: notes){
            pushState = remoteFolder.getNewPushState(localFolder.getPushState(), null);
            if(pushState != null) {
                localFolder.setPushState(pushState);
            }
        }
        return 0;
    }

    public List<? extends Folder> getPersonalFolders(boolean refreshRemote) throws MessagingException {
        // The folders come from the local notes store. When refreshRemote is true the store is
        // asked to refresh from the server as well.
        return account.getLocalNotesStore().getPersonalNamespaces(refreshRemote);
    }

    /**
     * Only queues a pending command carrying the note id. The server insert happens later in
     * processPendingNoteCreate.
     */
    public void addNote(Note note) throws MessagingException {
        queueAddNote(note.getNoteId());
    }

    @Override
    public void processPendingNoteCreate(final LocalStore.PendingCommand command){
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.add", account.getUuid() + "/" + account.getNotesFolderName());
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null, new Runnable() {
            @Override
            public void run() {
                try {
                    Note note = NotesDbManager.getNoteById(account.getLocalNotesStore().getDatabase(), Long.parseLong(command.arguments[0]));
                    EasLocalNotesFolder folder = (EasLocalNotesFolder) account.getLocalNotesStore().findFolder(account.getNotesFolderName());
                    EasNotesStore.EasNotesFolder remoteFolder = (EasNotesStore.EasNotesFolder)
                            account.getNotesStore().getFolder(folder.getRemoteName());
                    remoteFolder.insertNote(note);
                } catch (MessagingException e) {
                    e.printStackTrace();
                    K9.app.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                }

            }

        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);
    }

    public void editNote(Note note){
        // Only the note id is queued, so the edit sends whatever that row holds when the pending
        // command runs.
        queueEditNote(note.getNoteId());
    }

    @Override
    public void processPendingNoteEdit(final LocalStore.PendingCommand command){
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.edit", account.getUuid() + "/" + account.getNotesFolderName());
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null, new Runnable() {
            @Override
            public void run() {
                Note note = null;
                try {
                    note = NotesDbManager.getNoteById(account.getLocalNotesStore().getDatabase(), Long.parseLong(command.arguments[0]));
                    EasNotesStore.EasNotesFolder folder = (EasNotesStore.EasNotesFolder) account.getNotesStore().getFolder(note.getFolderId());
                    folder.updateNote(note);
                } catch (MessagingException e) {
                    e.printStackTrace();
                    K9.app.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                }
            }

        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);
    }

    /**
     * Delete a note.
     */

    public void deleteNote(Note note){
        // The whole note is passed on because the delete command needs its uid and folder id, not
        // just the row id.
        queueDeleteNote(note);
    }

    @Override
    public void processPendingNoteDelete(final LocalStore.PendingCommand command){
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.delete", account.getUuid() + "/" + account.getNotesFolderName());
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null, new Runnable() {
            @Override
            public void run() {
                try {
                    Note note = new Note();
                    note.setUid(command.arguments[0]);
                    note.setFolderId(command.arguments[1]);
                    EasNotesStore.EasNotesFolder folder = (EasNotesStore.EasNotesFolder) account.getNotesStore().getFolder(note.getFolderId());
                    folder.deleteNote(note);
                } catch (MessagingException e) {
                    e.printStackTrace();
                    K9.app.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                }
            }

        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);
    }

    /**
     * Queuing takes two steps. A background task builds the pending command and stores it through
     * addPendingCommand, and then it asks the command manager to process pending commands. The
     * command string and controller type are what the stored command carries. For example, noteId
     * 42 gives arguments ["42"].
     */
    private void queueAddNote(final long noteId) {
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.queueAdd", account.getUuid() + "/" + account.getNotesFolderName(), Arrays.asList(noteId));
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null, new Runnable() {
            @Override
            public void run() {
                LocalStore.PendingCommand command =
                        new LocalStore.PendingCommand();

                command.command = "com.melletix.k9.EasNotesController.create";
                command.arguments = new String[1];
                // The id is stored as its decimal string, which processPendingNoteCreate parses
                // back with Long.parseLong.
                command.arguments[0] = noteId + "";
                command.controllerType = AbstractController.ControllerType.EAS_NOTES_CONTROLLER;
                K9.app.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                K9.app.getCommandManager(account.getUuid()).processPendingCommands(account);
            }
        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);
    }

    private void queueEditNote(final long noteId){
        // Same two-step queuing as queueAddNote, with the edit command string. For example, noteId
        // 7 gives arguments ["7"].
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.queueEdit", account.getUuid() + "/" + account.getNotesFolderName(), Arrays.asList(noteId));
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null, new Runnable() {
            @Override
            public void run() {
                LocalStore.PendingCommand command =
                        new LocalStore.PendingCommand();

                command.command = "com.melletix.k9.EasNotesController.edit";
                command.arguments = new String[1];
                command.arguments[0] = noteId + "";
                command.controllerType = AbstractController.ControllerType.EAS_NOTES_CONTROLLER;
                K9.app.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                K9.app.getCommandManager(account.getUuid()).processPendingCommands(account);
            }
        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);

    }

    private void queueDeleteNote(Note note){
        long noteId = note.getNoteId();
        // The note id is used only in the command description. The stored arguments are the uid
        // and folder id.
        CommandDescription commandDescription = new CommandDescription("com.melletix.k9.Command.Note.queueDelete", account.getUuid() + "/" + account.getNotesFolderName(), Arrays.asList(noteId));
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(commandDescription, null, new Runnable() {
            @Override
            public void run() {
                LocalStore.PendingCommand command =
                        new LocalStore.PendingCommand();

                command.command = "com.melletix.k9.EasNotesController.delete";
                command.arguments = new String[2];
                // The uid and folder id are read from the captured Note object when the task runs,
                // not when the delete was queued. A change to that object in the meantime would be
                // seen here.
                command.arguments[0] = note.getUid();
                command.arguments[1] = note.getFolderId();
                command.controllerType = AbstractController.ControllerType.EAS_NOTES_CONTROLLER;
                K9.app.getCommandManager(account.getUuid()).addPendingCommand(account, command);
                K9.app.getCommandManager(account.getUuid()).processPendingCommands(account);
            }
        }, AbstractController.ControllerType.EAS_NOTES_CONTROLLER);

    }
}
