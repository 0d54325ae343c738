/*
 * Rewrites an existing Email row from a message's current state. It parses the message and splits
 * its viewable parts into HTML and non-HTML text. It then builds the marked-up content and a
 * preview, and updates the row's addresses, subject, flags, preview and attachment count. Parts
 * and headers are saved through the folder afterwards. Any failure ends as a WrappedException
 * carrying a MessagingException.
 */
package com.melletix.k9.mail.store.exchange;

import android.database.sqlite.SQLiteDatabase;

import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.IMimeMessage;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;

import java.util.ArrayList;
import java.util.Locale;

class EasLocalMessageFolder$15 implements LockableDatabase.DbCallback<Void> {
  final EasLocalMessageFolder folder;
  final IMessage message;

  EasLocalMessageFolder$15(EasLocalMessageFolder folder, IMessage message) {
    this.folder = folder;
    this.message = message;
  }

  @Override
  public Void doDbWork(SQLiteDatabase database)
      throws LockableDatabase.WrappedException, UnavailableStorageException {
    try {
      ArrayList<Part> viewables = new ArrayList<Part>();
      ArrayList<Part> attachments = new ArrayList<Part>();

      ((EasLocalMessage) message).ensureParsed();
      // populates viewables to include *parsed* message parts
      MimeUtility.collectParts(message, viewables, attachments);

      StringBuilder sb = new StringBuilder();
      StringBuilder htmlBuilder = new StringBuilder();
      // Each viewable part goes to exactly one buffer by its MIME type: text/html parts feed
      // htmlBuilder and all others feed sb. A part with no text adds an empty string rather than
      // failing.
      for (Part subPart : viewables) {
        try {
          String text = MimeUtility.getTextFromPart(subPart);
          if (text == null) {
            text = "";
          }
          if (subPart.getMimeType().equalsIgnoreCase("text/html")) {
            htmlBuilder.append(text);
          } else {
            sb.append(text);
          }
        } catch (Exception e) {
          throw new MessagingException("Unable to get text for message part", e);
        }
      }

      String text = sb.toString();
      String html = folder.markupContent(text, htmlBuilder.toString());
      String preview = folder.calculateContentPreview(text);
      // If the plain text gives no preview, for example when the only viewable part is HTML, the
      // preview is taken from the HTML converted back to plain text.
      if (preview == null || preview.length() == 0) {
        preview = folder.calculateContentPreview(HtmlConverter.htmlToText(html));
      }

      try {
        // Flags are stored joined with commas and upper-cased, so SEEN and FLAGGED become one
        // string such as SEEN,FLAGGED. A missing received date becomes the current time, an empty
        // preview is stored as NULL, and the attachment count is the number of collected
        // attachment parts.
        database.execSQL("UPDATE Email SET uid = ?, Subject = ?, From_list = ?, DateReceived = ?, flags = ?, FolderId = ?, To_list = ?, Cc_list = ?, Bcc_list = ?, preview = ?, ReplyTo = ?, attachment_count = ? WHERE EmailId = ?",
            new Object[] {
                message.getUid(),
                message.getSubject(),
                Address.pack(message.getFrom()),
                message.getReceivedDate() == null ? System.currentTimeMillis() : message.getReceivedDate().getTime(),
                Utility.combine(message.getFlags(), ',').toUpperCase(Locale.US),
                folder.mFolderId,
                Address.pack(message.getRecipients(Message.RecipientType.TO)),
                Address.pack(message.getRecipients(Message.RecipientType.CC)),
                Address.pack(message.getRecipients(Message.RecipientType.BCC)),
                preview.length() > 0 ? preview : null,
                Address.pack(message.getReplyTo()),
                attachments.size(),
                message.getSize() });
        folder.savePartsME(false, attachments, message.getSize(), message);
        folder.saveHeaders(message.getSize(), (IMimeMessage) message);
        return null;
      } catch (Exception e) {
        throw new MessagingException("Error appending message", e);
      }
    } catch (MessagingException e) {
      throw new LockableDatabase.WrappedException(e);
    }
  }
}
