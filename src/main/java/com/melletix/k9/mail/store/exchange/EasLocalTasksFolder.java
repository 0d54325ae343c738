/*
 * Local folder that holds Exchange tasks and is backed by the account's LockableDatabase. open
 * runs EasLocalTasksFolder$2 inside the database to load or create the folder row, and that
 * callback fills the inherited fields through updateFolder and setFolderValues. delete runs
 * EasLocalTasksFolder$1 to remove the tasks and then the row, and both methods unwrap the
 * callbacks' WrappedException back into the original MessagingException. The database is fetched
 * in the constructor and, if still null, fetched again by requireDatabase, which open and delete
 * go through.
 */
package com.melletix.k9.mail.store.exchange;

import android.content.SharedPreferences;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.util.ArrayList;
import java.util.List;

public class EasLocalTasksFolder extends AbstractLocalFolder {
 protected static final String UPDATE_LAST_UID_QUERY = "SELECT MAX(uid) FROM Task WHERE FolderId=?";

 protected static final String DELETE_QUERY = "DELETE FROM Folder WHERE FolderId = ?";

 protected static final String GET_EXISTS_QUERY = "SELECT FolderId FROM Folder where Folder.remote_name = ?";

 protected static final String UPDATE_FOLDER = "UPDATE Folder SET %s = ? WHERE FolderId = ?";

 /**
  * Account UUID, which forms the first part of the preference id.
  */
 protected String prefPrefix;
 protected LockableDatabase database;

 public EasLocalTasksFolder(String folderName, String remoteName, Account account) {
  super(folderName, remoteName, account);
  prefPrefix = account.getUuid();
  try {
   database = account.getLocalStore().getDatabase();
  } catch (MessagingException e) {
   // If the local store cannot be reached, the exception is printed and the database is fetched again on use.
   e.printStackTrace();
  }
 }

 public void saveTasks(List<Task> tasks) throws UnavailableStorageException {
  // The database and account are passed together, since the task writes need both.
  TasksDbManager.saveTasks(getDatabase(), mAccount, tasks,false);
 }

 @Override
 public LockableDatabase getDatabase() {
  // Swallows a failed fetch, printing it and returning null, whereas requireDatabase throws it.
  try {
   return requireDatabase();
  } catch (MessagingException e) {
   e.printStackTrace();
   return null;
  }
 }

 /**
  * Fetches the database from the account's local store only while the field is null, and caches
  * it, so a store that failed during construction is retried here. A failure propagates as
  * MessagingException.
  */
 private LockableDatabase requireDatabase() throws MessagingException {
  if (database == null) {
   database = mAccount.getLocalStore().getDatabase();
  }
  return database;
 }


 ArrayList<Task> getTasks() {
  return null;
 }


 @Override
 public void delete(final boolean recurse) throws MessagingException {
  try {
   // recurse is not used, and requireDatabase lets a missing store fail as MessagingException
   // before the callback runs.
   requireDatabase().execute(false, new EasLocalTasksFolder$1(this));
  } catch (WrappedException e) {
   // The cast relies on the delete callback wrapping only MessagingException.
   throw (MessagingException) e.getCause();
  }
 }

 @Override
 public String getUpdateLastUidQuery() {
  return UPDATE_LAST_UID_QUERY;
 }

 @Override
 public String getDeleteQuery() {
  return DELETE_QUERY;
 }

 @Override
 public String getExistsQuery() {
  return GET_EXISTS_QUERY;
 }

 @Override
 protected SharedPreferences getPreferences() {
  // Preferences come from the application-wide Preferences object, not from the account.
  return Preferences.getPreferences(K9.app).getSharedPreferences();
 }

 @Override
 protected String getUpdateFolderColumnQuery() {
  return UPDATE_FOLDER;
 }

 @Override
 protected String getPrefId(String uid) {
  // The id is built from the first uid seen and cached in prefId, and later calls return it
  // unchanged whatever uid they pass. For example, prefix "abc" and uid "7" give "abc.7".
  if (prefId == null) {
   prefId = prefPrefix + "." + uid;
  }

  return prefId;
 }

 @Override
 public int getMessagesCountByFlag(Flag flag, boolean flagSet) {
  return 0;
 }

 @Override
 public void open(OpenMode mode) throws MessagingException {
  // An open folder is not reloaded from its row.
  if (isOpen()) {
   return;
  }

  try {
   requireDatabase().execute(false, new EasLocalTasksFolder$2(this, mode));
  } catch (WrappedException e) {
   throw (MessagingException) e.getCause();
  }
 }

 /**
  * Called by the open callback with one Folder row. The parent id and type are set here and the
  * rest in setFolderValues, while unreadCount and _order are accepted but not stored.
  */
 public void updateFolder(int folderId, String remoteName, String name, int unreadCount, int visibleLimit,
                          final long lastChecked, final String status, String pushState,
                          final long lastPush, int flagged_counts, int integrate, int topgroup, String pollClass,
                          String pushClass, String displayClass, Long paretntFolderId, int folder_type,
                          int _order) throws MessagingException {
  this.mParentFolderId = paretntFolderId;
  this.mType = folder_type;
  setFolderValues(folderId, remoteName, name, unreadCount, visibleLimit, lastChecked, status, pushState, lastPush, flagged_counts, integrate, topgroup, pollClass, pushClass, displayClass);
 }

 private void setFolderValues(int folderId, String remoteName, String name, int unreadCount, int visibleLimit, final long lastChecked, final String status, String pushState, final long lastPush, int flagged_counts, int integrate, int topGroup, String pollClass, String pushClass, String displayClass) throws MessagingException {
  mFolderId = folderId;
  mRemoteName = remoteName;
  mName = name;
  // The row's limit is taken only while the current limit is negative, so a limit already set
  // wins. For example, -1 with a row value of 25 gives 25, but 10 stays 10.
  if (mVisibleLimit < 0) {
   mVisibleLimit = visibleLimit;
  }

  this.mPushState = pushState;
  // The runnable runs directly on this thread, so a MessagingException from the setters is printed
  // inside it and is not thrown from here.
  Runnable run = new EasLocalTasksFolder$3(this, status, lastChecked, lastPush);
  run.run();
  // Only the stored value 1 counts as true, so 0 and 2 both give false.
  this.mInTopGroup = topGroup == 1;
  this.mIntegrate = integrate == 1;
  //TODO: find a proper was for these
  mDisplayClass = FolderClass.NO_CLASS;
  mDisplayClass = FolderClass.FIRST_CLASS;
  // The push and sync classes are set to FIRST_CLASS whatever the row holds.
  mPushClass = FolderClass.FIRST_CLASS;
  mSyncClass = FolderClass.FIRST_CLASS;
 }
}
