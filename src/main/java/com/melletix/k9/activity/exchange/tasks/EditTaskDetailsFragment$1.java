/*
 * Database callback that loads every category into the list given by the caller, so the details
 * form can offer them as choices. The list is filled in place and the callback returns null, so
 * the caller does not use the result of execute.
 */
package com.melletix.k9.activity.exchange.tasks;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.database.CategoryDbManager;

import java.util.ArrayList;

class EditTaskDetailsFragment$1 implements LockableDatabase.DbCallback {
   final EditTaskDetailsFragment owner;
   final ArrayList categories;

   EditTaskDetailsFragment$1(EditTaskDetailsFragment fragment,
         ArrayList list) {
      this.owner = fragment;
      this.categories = list;
   }

   @Override
   public Object doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException,
         UnavailableStorageException {
      return this.loadCategories(db);
   }

   public Void loadCategories(SQLiteDatabase db) throws LockableDatabase.WrappedException,
         UnavailableStorageException {
      ArrayList<Category> categoriesAll = CategoryDbManager.getAllCategories(db);
      // addAll appends, so any entries already in the list stay in front of the loaded categories.
      this.categories.addAll(categoriesAll);
      return null;
   }
}
