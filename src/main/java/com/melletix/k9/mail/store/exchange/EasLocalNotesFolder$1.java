/*
 * Database callback that removes a notes folder. It opens the folder read-only, deletes each of
 * its notes through NotesDbManager, and then deletes the folder row with the folder's delete
 * query, keyed by its id. A MessagingException from opening or reading is wrapped in
 * WrappedException so it can leave doWbWork, and delete() unwraps it again.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.database.NotesDbManager;

import java.util.ArrayList;
import java.util.Iterator;

class EasLocalNotesFolder$1 implements LockableDatabase.DbCallback {
 /**
  * The folder being removed, which supplies the notes, the database and the delete query.
  */
 final EasLocalNotesFolder folder;

  EasLocalNotesFolder$1(EasLocalNotesFolder thisfolder) {
	 folder = thisfolder;
 }

 @Override
 public Object doDbWork(SQLiteDatabase db)
   throws WrappedException, UnavailableStorageException
 {
  return deleteNotes(db);
 }

public Void deleteNotes(SQLiteDatabase db)
  throws WrappedException, UnavailableStorageException
{
 try
 {
  // Opening loads the folder row first, which fills mFolderId for the DELETE below.
  folder.open(OpenMode.READ_ONLY);
  ArrayList<Note> notes = folder.getNotes();
  Iterator<Note> iterator = notes.iterator();
  do {
   if (!iterator.hasNext())
    break;
   Note note = iterator.next();
   NotesDbManager.deleteNote(folder.getDatabase(), note,false);
  } while (true);
 }
 catch (MessagingException e)
 {
  throw new WrappedException(e);
 }
 // Reached only after the note loop ends, so an exception thrown earlier leaves the folder row in
 // place.
 db.execSQL(folder.getDeleteQuery(), new Object[] {
   Long.toString(folder.mFolderId)
 });
 return null;
}
}
