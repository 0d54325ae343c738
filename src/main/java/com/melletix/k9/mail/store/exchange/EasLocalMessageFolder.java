/*
 * Keeps one mail folder of an account in the local SQLite store: folder state lives in a Folder
 * row, and messages live in Email rows keyed by FolderId, with parts, headers and attachments
 * stored alongside. Each database operation is a callback object handed to the LockableDatabase.
 * Failures come back as WrappedException, which this class unwraps into MessagingException. Most
 * operations open the folder first, which loads or creates the Folder row and so sets mFolderId
 * and the unread and flagged counters that other calls read and update.
 */
package com.melletix.k9.mail.store.exchange;

import android.content.ContentValues;
import android.content.SharedPreferences;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EasLocalMessageFolder extends AbstractLocalMessageFolder {
    
  protected Account account;
  protected String preferenceIdPrefix; 
  /**
   * createAttempts limits how often open may create a missing Folder row. The open callback raises
   * it before creating and resets it to 0 when done.
   */
  int createAttempts = 0;
  protected LockableDatabase database;
  
  /**
   * Builds a folder known only by its local id. No names are passed to the superclass, so open can
   * find the row by mFolderId. A failure to get the database is printed, and construction still
   * completes.
   */
  public EasLocalMessageFolder(long folderId, Account account)  {
    super(null, null, account);
    this.account = account;
    mFolderId = folderId;
    try {
     database = this.account.getLocalStore().getDatabase();
    } catch (MessagingException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Builds a folder by remote name, passing it to the superclass as both names. The account's
   * inbox is made first class for sync and push and is put in the top group.
   */
  public EasLocalMessageFolder(String remoteName, Account account)  {
    super(remoteName, remoteName, account);
    this.account = account;

    if (this.account.getInboxFolderName().equals(mRemoteName)) {
      mSyncClass = FolderClass.FIRST_CLASS;
      mPushClass = FolderClass.FIRST_CLASS;
      mInTopGroup = true;
    }
    try {
      database = this.account.getLocalStore().getDatabase();
    } catch (MessagingException e) {
      e.printStackTrace();
    }
  }
  /**
   * Works like the remote-name constructor but takes a separate display name, and open uses that
   * name first when looking up the row.
   */
  public EasLocalMessageFolder(String remoteName, String displayName, Account account)  {
    super(remoteName, displayName, account);
    this.mRemoteName = remoteName;
    this.mName = displayName;
    this.account = account;

    if (this.account.getInboxFolderName().equals(remoteName)) {
      this.mSyncClass = FolderClass.FIRST_CLASS;
      this.mPushClass = FolderClass.FIRST_CLASS;
      this.mInTopGroup = true;
    }
    try {
      database = this.account.getLocalStore().getDatabase();
    } catch (MessagingException e) {
      e.printStackTrace();
    }
  } 

  /**
   * Copies one Folder row into the fields. The visible limit is taken from the row only while the
   * current limit is negative, so a limit already set is kept. The integer flags count as true
   * only when they equal 1, and a null class string becomes NO_CLASS.
   */
  public void restoreFolderState(int mFolderId, String mRemoteName, String mName,
      int mUnreadMessageCount, int mVisibleLimit, String mPushState, int mFlaggedMessageCount,
      int mIntegrate, int mAllowLocalChanges, String mSyncClass, String mPushClass,
      Long mParentFolderId, int mType, int mOrder) throws MessagingException {
    this.mParentFolderId = mParentFolderId;
    this.mType = mType;
    this.mFolderId = mFolderId;
    this.mRemoteName = mRemoteName;
    this.mName = mName;
    this.mUnreadMessageCount = mUnreadMessageCount;
    if (this.mVisibleLimit < 0) {
      this.mVisibleLimit = mVisibleLimit;
    }
    this.mPushState = mPushState;
    this.mFlaggedMessageCount = mFlaggedMessageCount;
    this.mInTopGroup = mAllowLocalChanges == 1;
    this.mIntegrate = mIntegrate == 1 ? true : false;

    FolderClass fc = FolderClass.NO_CLASS;
    this.mDisplayClass = mPushClass == null ? fc : FolderClass.valueOf(mPushClass);
    this.mPushClass = mSyncClass == null ? fc : FolderClass.translate(FolderClass.valueOf(mSyncClass));
    this.mSyncClass = mSyncClass != null ? FolderClass.translate(FolderClass.valueOf(mSyncClass)) : fc;
    this.mOrder = mOrder;
  }
  
  /**
   * Opens the folder, then deletes the stored parts of each row with this uid, unwrapping the
   * callback's MessagingException.
   */
  private void deleteAttachmentsByUid(final String uid) throws MessagingException {
    open(OpenMode.READ_WRITE);
    try {
      database.execute(false, new EasLocalMessageFolder$1(this, uid));
    } catch (WrappedException e) {
      throw (MessagingException)e.getCause();
    }  
  }
  
  
  void deletePartsForMessage(final long messageId) throws MessagingException {
    open(OpenMode.READ_WRITE);
    database.execute(false, new EasLocalMessageFolder$2(this, messageId));
  }  
  
  /**
   * Returns 0 when counting fails, after printing the error, instead of throwing.
   */
  @Override
  public int getMessagesCountByFlag(Flag flag, boolean includeDeleted) {
    int count = 0;
    try {
      count = countMessagesWithFlag(flag, includeDeleted, mFolderId);
    } catch (MessagingException e) {
      e.printStackTrace();
    }
    return count;
  }
  
  @Override
  public void open(final OpenMode mode) throws MessagingException {
    // An already open folder is reused when the requested mode is the same or only read access is
    // asked for. Otherwise the Folder row is loaded again, for example when switching from
    // READ_ONLY to READ_WRITE.
    if (isOpen() && (getMode() == mode || mode == OpenMode.READ_ONLY)) {
      return;
    }
    try {
      database.execute(false, new EasLocalMessageFolder$3(this, mode));
    } catch (WrappedException e) {
        throw (MessagingException)e.getCause();
    }
  }



  @Override
  public boolean create(FolderType type, final int visibleLimit)
  throws MessagingException {
  // Creating a folder that already exists is an error. Otherwise this folder is created as a
  // one-element batch with the given visible limit.
  if (exists()) {
    throw new MessagingException("Folder " + mName + " already exists.");
  }
  List<AbstractLocalMessageFolder> foldersToCreate = new ArrayList<AbstractLocalMessageFolder>(1);
  foldersToCreate.add(this);
  EasLocalStoreHelper.createMessageFolders(foldersToCreate, visibleLimit, database, account);
  return true;
  }



  @Override
  public String getExistsQuery() {
    return "SELECT FolderId FROM Folder where Folder.name = ?";
  }

  @Override
  public String getMessageCountQuery() {
    return "SELECT COUNT(*) FROM Email WHERE FolderId = ?";
  }

  @Override
  public int getUnreadMessageCount() throws MessagingException {
    // Opening first means the counter reflects the Folder row that open loaded.
    open(OpenMode.READ_WRITE);
    return mUnreadMessageCount;
  }

  @Override
  public int getFlaggedMessageCount() throws MessagingException {
    open(OpenMode.READ_WRITE);
    return mFlaggedMessageCount;
  }

  @Override
  public String getDeleteQuery() {
    return "DELETE FROM Folder WHERE FolderId = ?";
  }

  @Override
  protected String getPrefId(String uid) {
    if (prefId == null) {
      prefId = preferenceIdPrefix + "." + uid;
    }
    return prefId;
  }

  private int countMessagesWithFlag(Flag flag, boolean includeDeleted, long folderId) throws MessagingException {
    return database.execute(false, new EasLocalMessageFolder$5(this, flag, folderId, includeDeleted)).intValue();
  }

  @Override
  public IMessage[] getMessages(int start, int end, Date earliestDate, MessageRetrievalListener listener)
      throws MessagingException {
    // Deleted messages are always included in these range queries.
    return queryMessages(listener, true, false, earliestDate, start, end);
  }

  @Override
  public IMessage[] getMessagesWithUnreadFirst(int start, int end, Date earliestDate, boolean unreadFirst,
      MessageRetrievalListener listener) throws MessagingException {
    return queryMessages(listener, true, unreadFirst, earliestDate, start, end);
  }

  private IMessage[] queryMessages(MessageRetrievalListener listener, boolean includeDeleted, boolean unreadFirst,
      Date earliestDate, int start, int end) throws MessagingException {
    try {
      return database.execute(false, new EasLocalMessageFolder$6(this, listener, includeDeleted, earliestDate,
          unreadFirst, start, end));
    } catch (WrappedException e) {
      throw (MessagingException) e.getCause();
    }
  }

  @Override
  public IMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
    return getMessages(listener, true);
  }

  @Override
  public IMessage[] getMessages(MessageRetrievalListener listener, boolean includeDeleted) throws MessagingException {
    // A start and end of -1 select every message of the folder, with no date limit.
    return queryMessages(listener, includeDeleted, false, null, -1, -1);
  }

  @Override
  public IMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
    open(OpenMode.READ_WRITE);
    IMessage[] messages;
    // A null uid array returns the whole folder, deleted messages included. Otherwise each uid is
    // looked up on its own and uids with no row are skipped, so the result can be shorter than the
    // input.
    if (uids == null) {
      messages = getMessages(listener);
    } else {
      ArrayList<IMessage> found = new ArrayList<IMessage>();
      for (String uid : uids) {
        IMessage message = getMessage(uid);
        if (message != null) {
          found.add(message);
        }
      }
      messages = found.toArray(EasLocalStoreHelper.EMPTY_MESSAGES);
    }
    return messages;
  }

  @Override
  protected void appendMessages(final IMessage[] messages, final boolean copy) throws MessagingException {
    open(OpenMode.READ_WRITE);
    try {
      // Unlike every other call in this class, this passes true to execute, and a failure on any
      // message stops the rest of the batch.
      database.execute(true, new EasLocalMessageFolder$8(this, messages, copy));
    } catch (WrappedException e) {
      throw (MessagingException) e.getCause();
    }
  }


  @Override
  protected void savePartsME(boolean copy, ArrayList<Part> attachments, long id, IMessage message)throws IOException, MessagingException {
    // Parts are saved through the local store's part data access under the given row id; the
    // attachments list is not used here.
    account.getLocalStore().gainPartDataAccess().saveParts(database, message, id,copy);
  }

  @Override
  protected void saveAttachment(long id, Part attachment, boolean saveAsNew)throws IOException, MessagingException {
    // Not Needed
  }

  @Override
  protected void deleteAttachments(String uid) throws MessagingException {
    deleteAttachmentsByUid(uid);
  }

  /**
   * Deletes the attachment rows and files linked to a numeric message id, unlike the uid-based
   * overload above, which deletes parts.
   */
  protected void deleteAttachments(final long messageId) throws MessagingException {
    open(OpenMode.READ_WRITE);
    database.execute(false, new EasLocalMessageFolder$9(this, messageId));
  }

  @Override
  public IMessage getMessage(final String uid) throws MessagingException {
    try {
      return database.execute(false, new EasLocalMessageFolder$4(this, uid));
    } catch (WrappedException e) {
      throw (MessagingException) e.getCause();
    }
  }
  
  @Override
  public IMessage getMessage(final String uid, final String messageId) throws MessagingException {
    try {
      return database.execute(false, new EasLocalMessageFolder$10(this, uid, messageId));
    } catch (WrappedException e) {
      throw (MessagingException) e.getCause();
    }
  }

  @Override
  public String getSaveHeadersQuery() {
    return "UPDATE Email SET flags = ?  WHERE EmailId = ?";
  }

  @Override
  public String getUidFromMessageId(IMessage message) throws MessagingException {
    throw new MessagingException("Cannot call getUidFromMessageId on EasLocalFolder");
  }

  @Override
  protected SharedPreferences getPreferences() {
    return Preferences.getPreferences(K9.app).getSharedPreferences();
  }

  @Override
  public void clearAllMessages() throws MessagingException {
    // Removes every message of the folder along with its stored parts. It then clears the push
    // state, zeroes the last push and last check times, and restores the account's display count
    // as the visible limit.
    clearMessagesWhere("FolderId = ?", new String[] {Long.toString(mFolderId)});
    setPushState(null);
    setLastPush(0);
    setLastChecked(0);
    setVisibleLimit(account.getDisplayCount());
  }

  @Override
  public List<IMessage> extractNewMessages(List<IMessage> messages) throws MessagingException {
    return null;
  }
  
  @Override
  public int getMessageCountWithLocalDeletions() throws MessagingException {
    try {
      return database.execute(false, new EasLocalMessageFolder$11(this)).intValue();
    } catch (WrappedException e) {
      throw (MessagingException) e.getCause();
    }
  }
  
  @Override
  public void changeUid(final IMessage message) throws MessagingException {
    open(OpenMode.READ_WRITE);
    // Only the uid column is updated, to the uid the message now holds.
    ContentValues cv = new ContentValues();
    cv.put("uid",  message.getUid());
    database.execute(false, new EasLocalMessageFolder$12(this, cv, message));
  }
  
  
  @Override
  protected void clearMessagesWhere(final String whereClause, final String[] whereArgs) throws MessagingException {
    // The matching messages are loaded first so their uids can be used to remove their parts
    // before the rows are deleted. resetUnreadAndFlaggedCounts then runs, since the deleted rows
    // may have been unread or flagged.
    open(OpenMode.READ_ONLY);
    IMessage[] messages = EasLocalStoreHelper.getMessages(null, this, "SELECT " + EasLocalMessageStore.GET_MESSAGES_COLS+ "FROM Email WHERE " + whereClause, whereArgs,false, database, account,-1, -1);
    for (IMessage message : messages) {
      deleteAttachments(message.getUid());
    }
    database.execute(false, new EasLocalMessageFolder$13(this, whereClause, whereArgs));
    resetUnreadAndFlaggedCounts();
  }
  
  @Override
  public void fetch(final IMessage[] messages, final FetchProfile fp, final MessageRetrievalListener listener)
  throws MessagingException {
  try {
    // Fetch fills in bodies only when the profile asks for them, and the listener is not notified.
    database.execute(false, new EasLocalMessageFolder$14(this, fp, messages));
  } catch (WrappedException e) {
    throw (MessagingException) e.getCause();
  }
  }

  @Override
  public String getOldestMessageDateQuery() {
    return "SELECT MIN(DateReceived) FROM Email WHERE FolderId=?";
  }

  @Override
  public LockableDatabase getDatabase() {
    return database;
  }

  @Override
  protected String getUpdateFolderColumnQuery() {
    return "UPDATE Folder SET %s = ? WHERE FolderId = ?";
  }

  @Override
  public String getUpdateLastUidQuery() {
    return "SELECT MAX(uid) FROM Email WHERE FolderId=?";
  }

  @Override
  public String getClearMessagesOlderThanWhereClause() {
    return "FolderId = ? and DateReceived < ?";
  }

  @Override
  public void updateMessage(final IMessage message) throws MessagingException {
    open(OpenMode.READ_WRITE);
    try {
      // Rewrites the message's existing row from its current content; unlike appendMessages, no
      // new row or uid is created.
      database.execute(false, new EasLocalMessageFolder$15(this, message));
    } catch (WrappedException e) {
      throw (MessagingException) e.getCause();
    }
  }

	@Override
	public boolean checkForFlaggedMessages(Flag flag) throws MessagingException {
		return false;
	}

}
