/*
 * Turns the encryption task's status callbacks into helper state: on state 2 it wraps the body the
 * helper's output stream filled in a base64 application/pkcs7-mime attachment part and stores it
 * as the helper's result part, and on any other state it records the notification text as the
 * helper's error.
 */
package pl.meldetro.securemail.crypto;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeBodyPart;

import pl.meldetro.smimelib.smime.StatusListener;

class EncryptResultListener implements StatusListener {
    final SignAndEncryptHelper helper;
    Body body;

    public EncryptResultListener(SignAndEncryptHelper helper, Body body) {
        this.helper = helper;
        this.body = body;
    }

    @Override
    public void notify(String notification, int state, Object data) {
        if (state == 2) {
            try {
                MimeBodyPart encryptedMessagePart = new MimeBodyPart(body);
                encryptedMessagePart.setHeader("Content-Type", "application/pkcs7-mime; name=\"smime.p7m\"");
                encryptedMessagePart.setHeader("Content-Disposition", "attachment; filename=\"smime.p7m\"");
                encryptedMessagePart.setHeader("Content-Transfer-Encoding", "base64");
                helper.resultPart = encryptedMessagePart;
            } catch (MessagingException e) {
                helper.errorMessage = "Problem with creating smime message structure.";
            }
        } else {
            // A notification whose data is the CancellableOutputStream is not recorded, so a
            // cancelled write leaves errorMessage unchanged and the helper's own cancel check
            // decides the outcome.
            if (!(data instanceof CancellableOutputStream))  {
                helper.errorMessage = notification;
            }
        }
    }

    @Override
    public boolean isEnabled(String notification, int state) {
        return true;
    }
}
