/*
 * Stores each given message as a new Email row in this folder. A message without a uid, or any
 * message being copied, gets a new local uid. Otherwise an existing row with the same uid or
 * message id is removed first, and its unread and flagged states are taken off the counters. The
 * preview and marked-up content are built from the message text, the row is inserted, and its
 * parts and headers are saved under the new row id before the counters are raised. Any failure
 * stops the loop and reaches the caller as a WrappedException.
 */
package com.melletix.k9.mail.store.exchange;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.MLog;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.IMimeMessage;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

class EasLocalMessageFolder$8 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final IMessage[] messages;
  final boolean copy;

  EasLocalMessageFolder$8(EasLocalMessageFolder folder, IMessage[] messages, boolean copy) {
    this.folder = folder;
    this.messages = messages;
    this.copy = copy;
  }

  @Override
  public Void doDbWork(SQLiteDatabase db) throws LockableDatabase.WrappedException, UnavailableStorageException {
    try {
      for (IMessage message : messages) {
        // Only MimeMessage instances can be stored. Anything else raises an Error, not a
        // MessagingException, so it is not wrapped below.
        if (!(message instanceof MimeMessage)) {
          throw new Error("LocalStore can only store Messages that extend MimeMessage");
        }

        String uid = message.getUid();
        // A copy always gets a fresh K9LOCAL: uid, but the uid goes only into the new row, so the
        // source message keeps its own uid. A new message without a uid also has the generated uid
        // set on it.
        if (uid == null || copy) {
          uid = "K9LOCAL:" + UUID.randomUUID().toString();
          if (!copy) {
            message.setUid(uid);
          }
        } else {
          // The old row's unread and flagged states are subtracted here because the insert below
          // adds the new message's states back. This keeps each stored message counted once in the
          // folder counters.
          IMessage oldMessage = folder.getMessage(uid, message.getText());
          if (oldMessage != null) {
            if (!oldMessage.isFlagSet(Flag.SEEN)) {
              folder.setUnreadMessageCount(folder.getUnreadMessageCount() - 1);
            }
            if (oldMessage.isFlagSet(Flag.FLAGGED)) {
              folder.setFlaggedMessageCount(folder.getFlaggedMessageCount() - 1);
            }
            folder.deleteAttachments(oldMessage.getUid());
            db.execSQL(
                "DELETE FROM Email WHERE FolderId = ? AND uid = ?",
                new Object[] {folder.mFolderId, oldMessage.getUid()});
          }
        }

        ArrayList<Part> viewables = new ArrayList<Part>();
        ArrayList<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(message, viewables, attachments);

        StringBuilder previewText = new StringBuilder();
        // A failure while building the preview is only logged; the preview text then stays empty
        // and the fallback below takes over.
        try {
          MimeUtility.appendPreviewText(message, previewText);
        } catch (MessagingException e) {
          MLog.warn(MLog.getTag(this), "MessagingException while fetching preview: " + e.getMessage());
          // preview == blank
        } catch (IOException e) {
          MLog.warn(MLog.getTag(this), "IOException while fetching preview: " + e.getMessage());
          // preview == blank
        } catch (Exception e) {
          MLog.warn(MLog.getTag(this),
              e.getClass() + " while fetching preview : " + e.getMessage(), e);
          // preview == blank
        }

        String text = HtmlConverter.htmlToText(previewText.toString());

        StringBuilder string = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        // When the preview text is empty, the viewable parts are read instead: text/html parts go
        // to sb, and the rest go to string, which becomes text. Otherwise sb stays empty and
        // markupContent gets no HTML.
        if (text == null || text.length() == 0) {
          for (Part viewable : viewables) {
            try {
              String t = MimeUtility.getTextFromPart(viewable);
              if (t == null) {
                t = "";
              }
              if (viewable.getMimeType().equalsIgnoreCase("text/html")) {
                sb.append(t);
              } else {
                string.append(t);
              }
            } catch (Exception e) {
              throw new MessagingException("Unable to get text for message part", e);
            }
          }
          text = string.toString();
        }

        String html = folder.markupContent(text, sb.toString());
        String preview = folder.calculateContentPreview(text);
        if (preview == null || preview.length() == 0) {
          preview = folder.calculateContentPreview(HtmlConverter.htmlToText(html));
        }

        try {
          int signedPartAttachmentCount = ((IMimeMessage) message).getAttachmentInSignedPartCount();
          // The stored count adds the attachments found inside signed parts to those counted from
          // the collected attachment parts. The signed-part number is also kept in its own column.
          int attachmentCount = MimeUtility.countAttachments(attachments) + signedPartAttachmentCount;
          ContentValues cv = new ContentValues();
          cv.put("uid", uid);
          cv.put("Subject", message.getSubject());
          cv.put("From_list", Address.pack(message.getFrom()));
          cv.put("DateReceived", message.getReceivedDate() == null ? System.currentTimeMillis() : message.getReceivedDate().getTime());
          cv.put("flags", Utility.combine(message.getFlags(), ',').toUpperCase(Locale.US));
          cv.put("deleted", message.isFlagSet(Flag.DELETED) ? 1 : 0);
          cv.put("FolderId", folder.mFolderId);
          cv.put("To_list", Address.pack(message.getRecipients(Message.RecipientType.TO)));
          cv.put("Cc_list", Address.pack(message.getRecipients(Message.RecipientType.CC)));
          cv.put("Bcc_list", Address.pack(message.getRecipients(Message.RecipientType.BCC)));
          cv.put("preview", (preview.length() > 0) ? preview : null);
          cv.put("ReplyTo", Address.pack(message.getReplyTo()));
          cv.put("attachment_count", attachmentCount);
          cv.put("attachment_in_signed_part_count", signedPartAttachmentCount);
          cv.put("internal_date", message.getSentDate() == null ? System.currentTimeMillis() : message.getSentDate().getTime());
          cv.put("mime_type", message.getMimeType());
          // EmailId is set to NULL so that SQLite assigns a new row id. insert returns that id as
          // msgId, and the saved parts and headers are keyed by it.
          cv.putNull("EmailId");
          String mi = message.getText();
          if (mi != null) {
            cv.put("message_id", mi);
          }
          long msgId = db.insert("Email", "uid", cv);

          folder.savePartsME(copy, attachments, msgId, message);
          folder.saveHeaders(msgId, (MimeMessage) message);
          if (!message.isFlagSet(Flag.SEEN)) {
            folder.setUnreadMessageCount(folder.getUnreadMessageCount() + 1);
          }
          if (message.isFlagSet(Flag.FLAGGED)) {
            folder.setFlaggedMessageCount(folder.getFlaggedMessageCount() + 1);
          }
        } catch (Exception e) {
          throw new MessagingException("Error appending message", e);
        }
      }
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    }
    return null;
  }
}
