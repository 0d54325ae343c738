/*
 * Signs and/or encrypts an outgoing message as S/MIME by starting library tasks on their own
 * threads and waiting for each one. Every step takes resultPart as input, building it from the
 * message body on first use, and the listeners replace it with that step's output, so steps chain:
 * encryption wraps the signed result, and a second signature wraps the encrypted one. Errors from
 * any step go into errorMessage, which later steps in signOrEncrypt check before running and which
 * the public methods turn into a LicensingException. On success the message body and content
 * headers are replaced by those of the final resultPart. Signing and encrypting steps show a
 * progress notification that signOrEncrypt cancels when the sequence ends.
 */
package pl.meldetro.securemail.crypto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.util.Rfc822Tokenizer;

import com.melletix.k9.MLog;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.BinaryTempFileBody;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.store.MELocalStore$SignedContentBodyPart;

import java.io.IOException;
import java.io.OutputStream;

import java.util.Iterator;
import java.util.Set;
import org.bouncycastle.util.Strings;

import org.logicprobe.LogicMail.message.MessageEnvelope;

import pl.meldetro.contrib.k9.mail.FileBody;
import pl.meldetro.contrib.k9.mail.HeaderCopier;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.contacts.ContactLastTimeUpdater;
import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.NotificationIdManager;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.smimelib.RemoteKeySlotWrapper;
import pl.meldetro.securephone.remote.smimelib.RemoteSmimelibUtils;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateQuery;
import pl.meldetro.smimelib.crypto.keystore.KeyEntry;
import pl.meldetro.smimelib.smime.CertificateCache;
import pl.meldetro.smimelib.smime.CertificateLookup;
import pl.meldetro.smimelib.smime.EncryptMessageThread;
import pl.meldetro.smimelib.smime.SecurityPolicy;
import pl.meldetro.smimelib.smime.SignatureHandler;
import pl.meldetro.smimelib.smime.SmimeSignTask;
import pl.meldetro.smimelib.smime.StatusListener;
import pl.meldetro.smimelib.smime.StreamWriter;

public class SignAndEncryptHelper {
    private final Message message;
    private final SecurityPolicy signingParams;
    private CertificateCache certificateStore;
    private Context context;

    /**
     * One listener serves every sign call, so each signing step writes its outcome into the same
     * resultPart and errorMessage fields.
     */
    private final SignResultListener listener = new SignResultListener(this);

    /**
     * Input to the next step and, after a step, its output; the listeners write it while a task
     * runs, and this class reads it only after join has returned.
     */
    MimeBodyPart resultPart = null;
    /**
     * Nothing here clears it once set, so every later step in signOrEncrypt is skipped and the
     * caller receives a LicensingException.
     */
    String errorMessage;
    /**
     * Holds the bytes captured while signing; set in sign before the task starts and read by
     * SignatureBodyBuilder.
     */
    MimeBodyPart signedContentPart = null;

    private NotificationManager notificationManager;
    /**
     * Key under which NotificationIdManager stores the id, so the notification shown for progress
     * is the one cancelled afterwards.
     */
    private final String notificationTag = "SigningOrEncrypting";

    /**
     * Package-visible so CancellablePartWriter can check it during writes.
     */
    CancelChecker cancelChecker;

    public SignAndEncryptHelper(Message message,
                                SecurityPolicy signingParams,
                                CertificateCache certificateStore,
                                Context ctx,
                                CancelChecker cancelChecker) {
        this.message = message;
        this.signingParams = signingParams;
        this.certificateStore = certificateStore;
        this.context = ctx;
        this.cancelChecker = cancelChecker;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Encrypts the message using recipients from message's from address
     *
     * @throws IOException        in case of io errors
     * @throws MessagingException in case of messaging errors
     */
    public void encryptMessage() throws IOException, MessagingException {
        // Only modes of 2 and above encrypt; for lower modes the call returns without changing
        // anything.
        if (signingParams.getSecurityMode() >= 2) {
            encryptRecipients();
            // After a cancellation no error is raised and the message keeps its old body.
            if (!cancelChecker.isCancelled()) {
                if (errorMessage != null) {
                    throw new LicensingException(errorMessage);
                }
                // Swaps in the encrypted body, then copies the result part's content headers onto
                // the message.
                message.setBody(resultPart.getBody());
                HeaderCopier.copyContentHeaders(message, resultPart);
            }
        }
    }

    /**
     * Signs and encrypts the message according to parameters specified on construction
     *
     * @throws IOException        in case of io errors
     * @throws MessagingException in case of messaging errors
     */
    public void signOrEncrypt() throws IOException, MessagingException {
        int securityMode = signingParams.getSecurityMode();
        if (securityMode == 0) {
            if (securityMode > 0) {
                String recipientAddr = Strings.toLowerCase(buildSmimeOptions(message).from[0]).toLowerCase();
                Rfc822Tokenizer.tokenize(recipientAddr);
                CertificateQuery certificateQuery = RemoteSmimelibUtils.keySlotStrategyForEmail(recipientAddr, certificateStore);
                KeyEntry privateKeyEntry = SmimeLibrary.getKeyStore().getEntry(certificateQuery);
                //inform SE to remove PIN from cache right away
                try {
                    RemoteAndroidConfigurationProvider configProvider = (RemoteAndroidConfigurationProvider) AndroidConfigurationProvider.getInstance();
                    configProvider.getClient().clearCachedPin(((RemoteKeySlotWrapper) privateKeyEntry).getSlotId());
                } catch (SecurePhoneException spe) {
                    MLog.error(MLog.getTag(this), "Error on removing cached pin code!", spe);
                }
            }
        } else {
            try {
                // Steps per mode: 1 signs once with the flag true; 2 signs with false, then
                // encrypts; 3 and above sign with false, encrypt, then sign again with true, each
                // step consuming the previous step's result.
                if (errorMessage == null && securityMode >= 1) {
                    sign(securityMode == 1);
                }

                if (errorMessage == null && securityMode >= 2) {
                    encrypt();
                }

                if (errorMessage == null && securityMode >= 3) {
                    sign(true);
                }

                // Cancels the notification on the normal path; the finally block repeats this for
                // paths that throw.
                if (NotificationIdManager.hasId(notificationTag)) {
                    notificationManager.cancel(NotificationIdManager.getId(notificationTag));
                }

                // An error recorded by any step surfaces here, before the message is modified.
                if (errorMessage != null) {
                    throw new LicensingException(errorMessage);
                }
                // The last step's output becomes the message body, and its content headers replace
                // the message's.
                message.setBody(resultPart.getBody());

                HeaderCopier.copyContentHeaders(message, resultPart);
            } catch (IOException e) {
                throw e;
            } catch (MessagingException e) {
                throw e;
            } finally {
                if (NotificationIdManager.hasId(notificationTag)) {
                    notificationManager.cancel(NotificationIdManager.getId(notificationTag));
                }
                // This runs even when a step throws, so the PIN cached for the key slot of the
                // first From address is cleared after every attempt that found a key; with no key
                // there is no PIN, and the recorded error goes on to the caller. It assumes a
                // remote configuration provider and a RemoteKeySlotWrapper entry.
                if (securityMode > 0) {
                    String recipientAddr = Strings.toLowerCase(buildSmimeOptions(message).from[0]).toLowerCase();
                    Rfc822Tokenizer.tokenize(recipientAddr);
                    CertificateQuery certificateQuery = RemoteSmimelibUtils.keySlotStrategyForEmail(recipientAddr, certificateStore);
                    KeyEntry privateKeyEntry = SmimeLibrary.getKeyStore().getEntry(certificateQuery);
                    //inform SE to remove PIN from cache right away
                    if (privateKeyEntry != null) {
                        try {
                            RemoteAndroidConfigurationProvider configProvider = (RemoteAndroidConfigurationProvider) AndroidConfigurationProvider.getInstance();
                            configProvider.getClient().clearCachedPin(((RemoteKeySlotWrapper) privateKeyEntry).getSlotId());
                        } catch (SecurePhoneException spe) {
                            MLog.error(MLog.getTag(this), "Error on removing cached pin code!", spe);
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag only chooses which part class holds the captured content; the signing task receives
     * the same parameters either way.
     */
    private void sign(boolean includeCertificates) throws IOException, MessagingException {
        showProgressNotification(true);
        FileBody fileBody = new FileBody();
        // Through EolPartWriter's tee this stream receives the converted bytes being signed, so
        // fileBody ends up holding exactly the signed content.
        OutputStream headerWriter = fileBody.openOutputStream();
        if (includeCertificates) {
            signedContentPart = new MimeBodyPart(fileBody, "application/k9-signed-out");
        } else {
            signedContentPart = new MELocalStore$SignedContentBodyPart();
            signedContentPart.setBody(fileBody);
        }
        // Only the first step builds it from the message; later steps find resultPart set by the
        // previous listener and sign that output instead.
        if (resultPart == null) {
            resultPart = new MimeBodyPart(message.getBody(), message.getMimeType());
            HeaderCopier.copyContentHeaders(resultPart, message);
        }

        MimeBodyPart contentMime = resultPart;
        StreamWriter partWriter = new EolPartWriter(this, headerWriter, contentMime);
        SignatureHandler signatureHandler = new SignatureBodyBuilder(this);
        MessageEnvelope smimeOptions = buildSmimeOptions(message);
        // The task reports through the shared listener, which sets resultPart or errorMessage.
        SmimeSignTask signer = new SmimeSignTask(listener, partWriter, smimeOptions, signatureHandler, signingParams, certificateStore);

        signer.start();
        try {
            // Blocks until the task is done, so the fields the listener set can be read next;
            // headerWriter is closed only after the task has stopped writing to it, and stays open
            // if the wait is interrupted.
            signer.join();
            headerWriter.close();
        } catch (InterruptedException e) {
            errorMessage = "Sign operation has been unexpectedly interrupted.";
        } finally {
            // Runs whatever the signing outcome: resolves recipient certificates against the
            // sender's lowercased first From address and updates the last-contacted time for each
            // one; any failure here, including a missing From address, is only printed and does
            // not change the signing result.
            try {
                Set recipientsCerts = CertificateLookup.collectRecipients(smimeOptions, true);
                try {
                    Set encryptionKeys = CertificateLookup.resolveRecipients(recipientsCerts, Strings.toLowerCase(smimeOptions.from[0]).toLowerCase(), false, certificateStore);
                    if (encryptionKeys != null && !encryptionKeys.isEmpty()) {
                        for (Iterator it = encryptionKeys.iterator(); it.hasNext();) {
                            org.bouncycastle.cert.X509CertificateHolder cert = (org.bouncycastle.cert.X509CertificateHolder) it.next();
                            ContactLastTimeUpdater.updateLastContacted(context, cert);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void encrypt() throws MessagingException, IOException {
        showProgressNotification(false);
        MessageEnvelope smimeOptions = buildSmimeOptions(message);

        if (resultPart == null) {
            resultPart = new MimeBodyPart(message.getBody(), message.getMimeType());
            HeaderCopier.copyContentHeaders(resultPart, message);
        }
        Part contentPart = resultPart;
        // Stays 0 if calculation fails; the error is recorded but encryption still runs, and
        // because nothing resets errorMessage the caller then throws.
        long messageSize = 0;

        try {
            messageSize = contentPart.calculateSize();
        } catch (Exception e) {
            errorMessage = "Unable to calculate size of data to encrypt.";
        }

        PlainPartWriter partWriter = new PlainPartWriter(this, contentPart);
        // The ciphertext is written into this temp-file body through inputToEncryption, and
        // EncryptResultListener wraps the same body as the new result part.
        FileBody fileBody = new BinaryTempFileBody();
        OutputStream inputToEncryption = fileBody.openOutputStream();

        StatusListener encryptResultListener = new EncryptResultListener(this, fileBody);
        EncryptMessageThread encryptThread = new EncryptMessageThread(encryptResultListener
                , smimeOptions, partWriter, (int) messageSize, inputToEncryption, signingParams, certificateStore);
        encryptThread.start();

        try {
            // The stream is closed only after the thread finishes, so the body is complete before
            // the caller reads resultPart.
            encryptThread.join();
            inputToEncryption.close();
        } catch (InterruptedException e) {
            errorMessage = "Encrypt operation has been unexpectedly interrupted.";
        }
    }

    /**
     * The From addresses serve as both sender and recipient list, so To, Cc and Bcc play no part;
     * no progress notification is shown on this path.
     */
    private void encryptRecipients() throws MessagingException, IOException {
        MessageEnvelope smimeOptions = new MessageEnvelope();
        smimeOptions.from = toAddressStrings(message.getFrom());
        smimeOptions.to = smimeOptions.from;

        if (resultPart == null) {
            resultPart = new MimeBodyPart(message.getBody(), message.getMimeType());
            HeaderCopier.copyContentHeaders(resultPart, message);
        }
        Part contentPart = resultPart;
        long messageSize = 0;

        try {
            messageSize = contentPart.calculateSize();
        } catch (Exception e) {
            errorMessage = "Unable to calculate size of data to encrypt.";
        }

        // Unlike encrypt, content goes through a cancellable stream, so a cancellation stops the
        // copy at the next buffer drain.
        CancellablePartWriter partWriter = new CancellablePartWriter(this, contentPart);
        FileBody fileBody = new FileBody();
        OutputStream inputToEncryption = fileBody.openOutputStream();

        StatusListener encryptResultListener = new EncryptResultListener(this, fileBody);
        EncryptMessageThread encryptThread = new EncryptMessageThread(encryptResultListener
                , smimeOptions, partWriter, (int) messageSize, inputToEncryption, signingParams, certificateStore);
        encryptThread.start();

        try {
            encryptThread.join();
            inputToEncryption.close();
        } catch (InterruptedException e) {
            errorMessage = "Encrypt operation has been unexpectedly interrupted.";
        }
    }

    /**
     * A null array maps to null rather than an empty array, so callers that index from[0] need at
     * least one From address.
     */
    private String[] toAddressStrings(Address[] addrs) {
        if (addrs == null) {
            return null;
        }
        String[] addressStrings = new String[addrs.length];
        for (int i = 0; i < addressStrings.length; i++) {
            addressStrings[i] = addrs[i].toString();
        }
        return addressStrings;
    }

    /**
     * Copies To, Cc, Bcc, From and Reply-To into string arrays; a header the message returns as
     * null stays null.
     */
    private MessageEnvelope buildSmimeOptions(IMessage msg) throws MessagingException {
        MessageEnvelope smimeOptions = new MessageEnvelope();
        smimeOptions.to = toAddressStrings(msg.getRecipients(Message.RecipientType.TO));
        smimeOptions.cc = toAddressStrings(msg.getRecipients(Message.RecipientType.CC));
        smimeOptions.bcc = toAddressStrings(msg.getRecipients(Message.RecipientType.BCC));
        smimeOptions.from = toAddressStrings(msg.getFrom());
        smimeOptions.replyTo = toAddressStrings(msg.getReplyTo());
        return smimeOptions;
    }

    /**
     * Posts a notification that cannot be cleared by the user, titled for signing or encrypting
     * and listing the To, Cc and Bcc addresses.
     */
    private void showProgressNotification(boolean sign) {

        String title;
        int icon;

        if (sign) {
            title = context.getString(R.string.notification_signing);
            icon = R.drawable.notif_signing;
        } else {
            title = context.getString(R.string.notification_encrypting);
            icon = R.drawable.notif_encrypting;
        }

        // Each address gets a trailing separator that is trimmed below: a@x and b@y give "a@x;
        // b@y; ", shortened to "a@x; b@y".
        StringBuilder sb = new StringBuilder();
        try {
            for (Address addr : message.getRecipients(Message.RecipientType.TO)) {
                sb.append(addr.getAddress() + "; ");
            }
            for (Address addr : message.getRecipients(Message.RecipientType.CC)) {
                sb.append(addr.getAddress() + "; ");
            }
            for (Address addr : message.getRecipients(Message.RecipientType.BCC)) {
                sb.append(addr.getAddress() + "; ");
            }
        } catch (MessagingException e) {
            MLog.error("SignAndEncryptHelper", "failed to create email addresses : " + e.getMessage());
        }
        String content = sb.toString();
        // With no recipients the string is empty and nothing is trimmed; StringBuilder.toString
        // never returns null, so only the length test matters.
        if (content != null && content.length() > 0)
            content = content.substring(0, content.length() - 2);
        Notification notification = new Notification(icon, title, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        notification.setLatestEventInfo(context, title, content, null);
        notification.contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);

        // signOrEncrypt uses the same tag to look up this id and cancel the notification.
        notificationManager.notify(NotificationIdManager.obtainId(notificationTag), notification);
    }
}
