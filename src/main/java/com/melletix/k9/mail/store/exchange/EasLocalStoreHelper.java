/*
 * Provides static entry points for the local folder store. Each read query, batch folder insert
 * and message load wraps one numbered DbCallback and passes it to LockableDatabase.execute, with
 * false for reads and true for inserts. Reads collect results into a fresh list that the callback
 * fills, and a WrappedException from execute is unwrapped back into its MessagingException. The
 * getOrCreate methods look a folder up first; otherwise they return a new object built from the
 * name alone, which nothing here writes to the database.
 */
package com.melletix.k9.mail.store.exchange;

import com.melletix.k9.Account;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EasLocalStoreHelper {
    /**
     * This zero-length array only supplies the element type to toArray, which allocates an array
     * of the right size.
     */
    protected static final IMessage[] EMPTY_MESSAGES = new IMessage[0];
    static public String TAG = "EasLocalStoreHelper";
    /**
     * findFolder picks the class from the stored folder_type, so this cast holds only when the
     * first matching row is outside the contacts, calendar, notes and tasks type pairs. A lookup
     * failure is printed and treated like no match.
     */
    public static EasLocalMessageFolder getOrCreateMessageFolder(String name, LockableDatabase lockableDatabase, int[] fList, Account acct) {
        EasLocalMessageFolder innerFolder;
        try {
        	innerFolder = (EasLocalMessageFolder) EasLocalStoreHelper.findFolder(true, lockableDatabase, fList, acct, name);
            if (innerFolder != null) {
                return innerFolder;
            }
        } catch (MessagingException e) {
        	e.printStackTrace();
        }
        innerFolder = new EasLocalMessageFolder(name, acct);
        return innerFolder;
    }

    /**
     * Lists every folder of the types in fList, with no class filter or exclusions, and returns
     * the first whose name matches ignoring case. The list query picks the class from fList, so
     * the cast needs fList to contain 9 or 14. Without a match, the new folder uses name as both
     * its name and its remote name.
     */
    public static EasLocalContactsFolder getOrCreateContactsFolder(String name, LockableDatabase lockableDatabase, int[] fList, Account acct) {
        try {
            List<? extends Folder> folders = EasLocalStoreHelper.listFolders(null, new String[0], true, lockableDatabase, fList, acct);
            for(Folder iFolder : folders){               
                if (iFolder.getName().equalsIgnoreCase(name)) {
                    return (EasLocalContactsFolder) iFolder;
                }
            }
        } catch (MessagingException e) {
        	e.printStackTrace();
        }
        return new EasLocalContactsFolder(name, name, acct);
    }
    
    /**
     * Works the same way as the contacts lookup. The cast needs fList to hold 8 or 13 and neither
     * 9 nor 14, because contacts types win in the list query.
     */
    public static EasLocalCalendarFolder getOrCreateCalendarFolder(String name, LockableDatabase lockableDatabase, int[] fList, Account acct) {
        try {
            List<? extends Folder> folders = EasLocalStoreHelper.listFolders(null, new String[0], true, lockableDatabase, fList, acct);
            for(Folder iFolder : folders){               
                if (iFolder.getName().equalsIgnoreCase(name)) {
                    return (EasLocalCalendarFolder) iFolder;
                }
            }
        } catch (MessagingException e) {
        	e.printStackTrace();
        }
        return new EasLocalCalendarFolder(name, name, acct);
    }
    
    
    /**
     * Works the same way as the other lookups. The cast needs fList to hold 10 or 17 and none of
     * the contacts or calendar types.
     */
    public static EasLocalNotesFolder getOrCreateNotesFolder(String name, LockableDatabase lockableDatabase, int[] fList, Account acct) {
        try {
            List<? extends Folder> folders = EasLocalStoreHelper.listFolders(null, new String[0], true, lockableDatabase, fList, acct);
            for(Folder iFolder : folders){               
                if (iFolder.getName().equalsIgnoreCase(name)) {
                    return (EasLocalNotesFolder) iFolder;
                }
            }
        } catch (MessagingException e) {
        	e.printStackTrace();
        }
        return new EasLocalNotesFolder(name, name, acct);
    }
    
    
    /**
     * Works the same way as the other lookups. The cast needs fList to hold 7 or 15 and none of
     * the contacts, calendar or notes types.
     */
    public static EasLocalTasksFolder getOrCreateTasksFolder(String name, LockableDatabase lockableDatabase, int[] fList, Account acct) {
        try {
            List<? extends Folder> folders = EasLocalStoreHelper.listFolders(null, new String[0], true, lockableDatabase, fList, acct);
            for(Folder iFolder : folders){               
                if (iFolder.getName().equalsIgnoreCase(name)) {
                    return (EasLocalTasksFolder) iFolder;
                }
            }
        } catch (MessagingException e) {
        	e.printStackTrace();
        }
        return new EasLocalTasksFolder(name, name, acct);
    }
    
    
    /**
     * Both folder queries call this for rows outside the contacts, calendar, notes and tasks type
     * pairs; it only constructs the object.
     */
    public static EasLocalMessageFolder createMessageFolder(String name, String remoteName, LockableDatabase lockableDatabase, Account account){
    	return new EasLocalMessageFolder(name, remoteName, account);
    }
    
    public static EasLocalContactsFolder createContactsFolder(String name, String remoteName, LockableDatabase lockableDatabase, int visibleLimit, Account account){
    	return new EasLocalContactsFolder(name, remoteName, account);
    }
    
    public static EasLocalCalendarFolder createCalendarFolder(String name, String remoteName, LockableDatabase lockableDatabase, int visibleLimit, Account account){
    	return new EasLocalCalendarFolder(name, remoteName, account);
    }
    
    public static EasLocalNotesFolder createNotesFolder(String name, String remoteName, LockableDatabase lockableDatabase, int visibleLimit, Account account){
    	return new EasLocalNotesFolder(name, remoteName, account);
    }
    
    public static EasLocalTasksFolder createTasksFolder(String name, String remoteName, LockableDatabase lockableDatabase, int visibleLimit, Account account){
    	return new EasLocalTasksFolder(name, remoteName, account);
    }

    /**
     * A null displayClass or an empty excludeFolders adds no filter. The result is a LinkedList in
     * ascending name order with one folder per distinct name.
     */
    public static List<? extends Folder> listFolders(Folder.FolderClass displayClass, final String[] excludeFolders, final boolean forceQuery, LockableDatabase lockableDatabase, int[] fList, final Account account) throws MessagingException {
        final List<AbstractLocalFolder> folders = new LinkedList<AbstractLocalFolder>();
        try {
        	lockableDatabase.execute(false, new EasLocalStoreHelper$1(fList, excludeFolders, displayClass, account, folders, lockableDatabase));
        } catch (WrappedException e) {
            // The query callbacks wrap only MessagingException, so this cast recovers the original
            // exception.
            throw(MessagingException) e.getCause();
        }
        return folders;
    }

    /**
     * Returns the first folder matched by exact name and, when fList is not empty, by type.
     * Returns null when no row matches.
     */
    static public AbstractLocalFolder findFolder(boolean create, LockableDatabase lockableDatabase, int[] fList, Account account, final String folderName) throws MessagingException {
        final List<AbstractLocalFolder> folders = new LinkedList<AbstractLocalFolder>();
        try {
        	lockableDatabase.execute(false, new EasLocalStoreHelper$2(fList, folderName, account, lockableDatabase, folders));
        } catch (WrappedException e) {
            throw(MessagingException) e.getCause();
        }
        if (folders.size() > 0) {
        	return folders.get(0);
        } else {
        	return null;
        }
    }
    
    
    
    /**
     * Inserts run through execute with true, unlike the reads, and visibleLimit is written to
     * every new row.
     */
    public static void createMessageFolders(final List<AbstractLocalMessageFolder> localFolders, final int visibleLimit, LockableDatabase lockableDatabase, final Account account) throws UnavailableStorageException {
        lockableDatabase.execute(true, new EasLocalStoreHelper$3(localFolders, account, visibleLimit));
    }
    
    
    public static void createContactsFolders(final List<EasLocalContactsFolder> localFolders, final int visibleLimit, LockableDatabase lockableDatabase, final Account account) throws UnavailableStorageException {
        lockableDatabase.execute(true, new EasLocalStoreHelper$4(localFolders, account, visibleLimit));
    }
    
    
    public static void createCalendarFolders(final List<EasLocalCalendarFolder> localFolders, final int visibleLimit, LockableDatabase lockableDatabase, final Account account) throws UnavailableStorageException {
        lockableDatabase.execute(true, new EasLocalStoreHelper$5(localFolders, account, visibleLimit));
    }
    
    
    public static void createNotesFolders(final List<EasLocalNotesFolder> localFolders, final int visibleLimit, LockableDatabase lockableDatabase, final Account account) throws UnavailableStorageException {
        lockableDatabase.execute(true, new EasLocalStoreHelper$6(localFolders, account, visibleLimit));
    }
    
    public static void createTasksFolders(final List<EasLocalTasksFolder> localFolders, final int visibleLimit, LockableDatabase lockableDatabase, final Account account) throws UnavailableStorageException {
        lockableDatabase.execute(true, new EasLocalStoreHelper$7(localFolders, account, visibleLimit));
    }
    
    
    
    /**
     * runnable is passed on as the loadAll flag, which caps the second round at the account's
     * local folder size. onCount is called after loading with the number actually loaded, which
     * can fall below limit when an error ended the query early.
     */
    public static IMessage[] getMessages(final MessageRetrievalListener listener, final AbstractLocalMessageFolder folder, final String queryString, final String[] placeHolders,
            final boolean runnable, LockableDatabase lockableDatabase, final Account account, final int limit, final int offset) throws MessagingException {
        final ArrayList<IMessage> messages = new ArrayList<IMessage>();
        int count = lockableDatabase.execute(false, new EasLocalStoreHelper$8(queryString, limit, offset, placeHolders, folder, account, messages, listener, runnable));
        if (listener != null) {
            listener.onCount(count);
        }
        return messages.toArray(EMPTY_MESSAGES);
    }
}
