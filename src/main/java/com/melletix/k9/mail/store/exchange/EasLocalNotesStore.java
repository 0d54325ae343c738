/*
 * Notes store for an Exchange account whose folders are kept in the account's local database. The
 * constructor takes that database, then decodes the account's store URI into host, port, username
 * and password before setting up the HTTP client. Folder lookup, creation, saving and listing are
 * all passed to EasLocalStoreHelper together with the local database and the account.
 */
package com.melletix.k9.mail.store.exchange;

import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.List;

public class EasLocalNotesStore extends EasNotesStore{
  /**
   * Local database shared by every folder operation of this store, set once in the constructor.
   */
  protected LockableDatabase database;

  @Override
  public Folder getFolder(String name) {
    return findFolder(name);
  }

  public EasLocalNotesStore(Account account, Application application)
    throws MessagingException  {
    super(account);

    // A failure to reach the local store propagates from the constructor as MessagingException
    // before the URI is read.
    this.database = account.getLocalStore().getDatabase();
    ServerSettings settings;
    try
    {
      settings = EasStore.decodeUri(mAccount.getStoreUri());
    }
    catch (IllegalArgumentException e)
    {
      // A malformed URI becomes a MessagingException, so callers handle a single exception type.
      throw new MessagingException("Error while decoding store URI", e);
    }
    mHost = settings.host;
    mPort = settings.port;
    mUsername = settings.username;
    mPassword = settings.password;
    // Runs after the credentials are copied, so the client is built with the decoded host and
    // login.
    setupHttpClient();
  }


  public AbstractLocalFolder findFolder(String name) {
    // Passes the same {10, 17} values that getPersonalNamespaces uses, so lookups and listings
    // agree.
    return EasLocalStoreHelper.getOrCreateNotesFolder(name, this.database,new int[]{10, 17},mAccount);

  }

  public LockableDatabase getDatabase() {
    return this.database;
  }

public EasLocalNotesFolder createFolder(String ServerId, String name) {

  return EasLocalStoreHelper.createNotesFolder(name,ServerId,this.database,12,mAccount);
}

public  void saveFolders(List<EasLocalNotesFolder> folders, int visibleLimit) throws UnavailableStorageException {
  EasLocalStoreHelper.createNotesFolders(folders, visibleLimit,
          database,mAccount);
}

  @Override
  public List<? extends Folder> getPersonalNamespaces(FolderClass folderClass, String[] names, boolean forceQuery)
    throws MessagingException
  {
    // names and forceQuery are forwarded unchanged, along with the local database and account.
    return EasLocalStoreHelper.listFolders(folderClass,
            names, forceQuery,
            database,
            new int[]{10, 17},mAccount);
  }

}
