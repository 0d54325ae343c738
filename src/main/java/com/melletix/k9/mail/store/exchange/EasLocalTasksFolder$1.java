/*
 * Database callback that removes a tasks folder. It opens the folder read-only, deletes each of
 * its tasks through TasksDbManager together with the owning account, and then deletes the folder
 * row with the folder's delete query, keyed by its id. A MessagingException from opening or
 * reading is wrapped in WrappedException so it can leave doDbWork, and delete() unwraps it again.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.util.ArrayList;
import java.util.Iterator;

class EasLocalTasksFolder$1 implements LockableDatabase.DbCallback {
 /**
  * The folder being removed, which supplies the tasks, the database, the account and the delete
  * query.
  */
 final EasLocalTasksFolder folder;

  EasLocalTasksFolder$1(EasLocalTasksFolder thisfolder) {
	 folder = thisfolder;
 }

 @Override
 public Object doDbWork(SQLiteDatabase db)
   throws WrappedException, UnavailableStorageException
 {
  return deleteTasks(db);
 }

public Void deleteTasks(SQLiteDatabase db)
  throws WrappedException, UnavailableStorageException
{
 try
 {
  // Opening loads the folder row first, which fills mFolderId for the DELETE below.
  folder.open(OpenMode.READ_ONLY);
  ArrayList<Task> tasks = folder.getTasks();
  Iterator<Task> iterator = tasks.iterator();
  do {
   if (!iterator.hasNext())
    break;
   Task task = iterator.next();
   TasksDbManager.deleteTask(folder.getDatabase(),folder.getAccount(),task,false);
  } while (true);
 }
 catch (MessagingException e)
 {
  throw new WrappedException(e);
 }
 // Reached only after the task loop ends, so an exception thrown earlier leaves the folder row in
 // place.
 db.execSQL(folder.getDeleteQuery(), new Object[] {
   Long.toString(folder.mFolderId)
 });
 return null;
}
}
