/*
 * Fills in message bodies for a fetch. When the profile asks for BODY, each message's stored part
 * is loaded by its local id, and its content type and body are copied onto the message. Other
 * profile items cause no work. The folder is opened first, and any MessagingException is wrapped
 * so it can pass through the callback.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.store.LockableDatabase;

class EasLocalMessageFolder$14 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final FetchProfile profile;
  final IMessage[] messages;

  EasLocalMessageFolder$14(EasLocalMessageFolder folder, FetchProfile profile, IMessage[] messages) {
    this.folder = folder;
    this.profile = profile;
    this.messages = messages;
  }

  @Override
  public Void doDbWork(SQLiteDatabase database) throws LockableDatabase.WrappedException {
    try {
      folder.open(Folder.OpenMode.READ_WRITE);
      if (profile.contains(FetchProfile.Item.BODY)) {
        for (IMessage message : messages) {
          // Every message passed here must be an EasLocalMessage, since otherwise the cast fails
          // and the id cannot be read.
          EasLocalMessage localMessage = (EasLocalMessage) message;
          Part part = folder.account.getLocalStore().gainPartDataAccess().loadPart(database, localMessage.id);
          localMessage.setHeader("Content-Type", part.getContentType());
          localMessage.setBody(part.getBody());
        }
      }
      return null;
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    }
  }
}
