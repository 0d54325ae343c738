/*
 * Gives every controller of an account one set of entry points, so a caller can dispatch work
 * without knowing the controller's kind. Subclasses supply listener handling and a push receiver.
 * Every other instance method is a hook that does nothing or returns an empty list until
 * overridden, so a controller overrides only the commands of its own kind. The application and
 * account fields are filled by each subclass's constructor, as the messaging controller's does. A
 * static helper turns an exception chain into the text reported for failures.
 */
package com.melletix.k9.controller;

import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.store.LocalStore;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Base of the controllers an account's CommandManager runs: the messaging controller and the
 * Exchange contacts, calendar, notes and tasks controllers. A pending command is handed to the
 * controller of its type; each handler here does nothing unless that controller takes the command.
 */
public abstract class AbstractController {

    /** Kept in the pending commands table by ordinal: add new types at the end. */
    public enum ControllerType {
        /**
         * Pending commands queued by the messaging controller carry this type.
         */
        MESSAGING_CONTROLLER,
        EAS_CONTACTS_CONTROLLER,
        EAS_CALENDAR_CONTROLLER,
        EAS_NOTES_CONTROLLER,
        EAS_TASKS_CONTROLLER,
        ALL
    }

    /**
     * Set by subclass constructors; the base class itself never reads either field.
     */
    protected Application application;
    protected Account account;

    /**
     * The listeners registered through addListener; callers iterate this set to broadcast an
     * event.
     */
    public abstract Set<? extends ActionsListener> getListeners();

    /**
     * The registered listeners plus the given one, so a listener passed with a single call hears
     * that call without being registered; the messaging controller returns the registered set
     * itself when the argument is null.
     */
    public abstract Set<? extends ActionsListener> getListenersFor(ActionsListener listener);

    public abstract void addListener(ActionsListener listener);

    public abstract void removeListener(ActionsListener listener);

    /**
     * The messaging controller returns a receiver that turns every push event into a folder sync.
     */
    protected abstract PushReceiver getPushReceiver();

    /**
     * Returns an empty list unless a controller has folders to list.
     */
    public List<? extends Folder> getPersonalFolders(boolean refreshRemote) throws MessagingException {
        return Collections.emptyList();
    }

    /** Synchronizes the folder, telling the listener (and the registered ones) how it goes. */
    public void synchronizeFolderNow(String folderName, ActionsListener listener) {
        // By default this runs synchronizeFolder on the caller's thread, and since that hook is
        // empty here the base does nothing; the messaging controller overrides this method
        // directly.
        synchronizeFolder(folderName, listener);
    }

    public void synchronizeFolder(String folderName, ActionsListener listener) {
    }

    /**
     * Hooks that a controller overrides for the pending commands it queues; the base ignores any
     * command it is given.
     */
    public void processPendingCommandFor(LocalStore.PendingCommand command, ActionsListener listener) throws MessagingException {
    }

    public void processPendingCommand(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void executeCommand(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void queueCommand(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void sendPending(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void expungePending(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void emptyPending(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void cancelPending(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void processPendingSetFlagBulk(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void processPendingSetFlag(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void processPendingMarkAllAsRead(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void processPendingMoveOrCopyBulk(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void processPendingMoveOrCopy(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void processPendingEmptyTrash(LocalStore.PendingCommand command) throws MessagingException {
    }

    public void processPendingExpunge(LocalStore.PendingCommand command) throws MessagingException {
    }

    /**
     * The Exchange item hooks declare no checked exception, unlike the mail hooks above.
     */
    public void processPendingContactCreate(LocalStore.PendingCommand command) {
    }

    public void processPendingContactEdit(LocalStore.PendingCommand command) {
    }

    public void processPendingContactDelete(LocalStore.PendingCommand command) {
    }

    public void processPendingCalendarCreate(LocalStore.PendingCommand command) {
    }

    public void processPendingCalendarEdit(LocalStore.PendingCommand command) {
    }

    public void processPendingCalendarDelete(LocalStore.PendingCommand command) {
    }

    public void processPendingNoteCreate(LocalStore.PendingCommand command) {
    }

    public void processPendingNoteEdit(LocalStore.PendingCommand command) {
    }

    public void processPendingNoteDelete(LocalStore.PendingCommand command) {
    }

    public void processPendingTaskCreate(LocalStore.PendingCommand command) {
    }

    public void processPendingTaskEdit(LocalStore.PendingCommand command) {
    }

    public void processPendingTaskDelete(LocalStore.PendingCommand command) {
    }

    /**
     * The message of the innermost cause, or its class name when it has none.
     */
    public static String getRootCauseMessage(Throwable t) {
        Throwable root = t;
        // Walks down to the innermost cause; the second test stops at an exception that names
        // itself as its own cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        // Example: a MessagingException wrapping an IOException("timeout") gives "timeout", and an
        // innermost NullPointerException with no message gives "NullPointerException".
        return message != null ? message : root.getClass().getSimpleName();
    }
}
