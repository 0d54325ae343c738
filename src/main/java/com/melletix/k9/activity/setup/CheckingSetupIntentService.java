/*
 * Runs one setup step per intent on the IntentService worker thread, for the account Preferences
 * marks as checked, and sends integer codes back through the caller's ResultReceiver.
 * onHandleIntent picks the step from "extra_action": 0 tests connectivity, 1 checks incoming
 * settings and starts a folder refresh, 2 sends two test messages, and 3 syncs the inbox and
 * completes setup. Steps 2 and 3 block on sendLock or fetchLock until the listeners in
 * CheckingSetupIntentService$1 and $2 call notify, and sendException carries a send failure
 * between those threads. Before its work each step sends the same text as code 0 and then code 1.
 */
package com.melletix.k9.activity.setup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.CertificateValidationException;
import com.melletix.k9.mail.LogThroughWebException;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessageStore;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.TooManyConnectionsException;
import com.melletix.k9.mail.exchange.EasTooManyFrequentRequests;
import com.melletix.k9.mail.internet.IMimeMessage;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.MELocalStore$LocalBinaryBody;
import com.melletix.k9.mail.store.TrustManagerFactory;
import com.melletix.k9.mail.store.WebDavStore;
import com.melletix.k9.mail.store.exchange.EasCalendarStore;
import com.melletix.k9.mail.store.exchange.EasContactsStore;
import com.melletix.k9.mail.store.exchange.EasNotesStore;
import com.melletix.k9.mail.store.exchange.EasTasksStore;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.meldetro.securemail.R;

/**
 * Runs the setup checks for the account the caller put into Preferences and reports each step to
 * the caller's ResultReceiver as an integer code, with an optional bundle under "extra_message".
 */
public class CheckingSetupIntentService extends IntentService
{
    /**
     * The name is handed to IntentService, which uses it for its worker thread.
     */
    public CheckingSetupIntentService(String name) {
        super(name);
    }

    /**
     * Android creates the service through this no-argument form, which uses an empty worker name.
     */
    public CheckingSetupIntentService() {
        super("");
    }

    /**
     * IntentService handles intents one at a time, so each call resets account and resultReceiver
     * and steps never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Preferences prefs = Preferences.getPreferences(K9.app);
        account = prefs.getCheckedAccount();
        // The receiver is read before the account check because code 11 is sent through it.
        resultReceiver = intent.getParcelableExtra("extra_receiver");
        // Every action needs the account the caller put into Preferences, so without one the
        // caller gets only code 11.
        if (account == null) {
            resultReceiver.send(11, null);
            return;
        }

        // A missing action defaults to -1, which matches no case, as does any other unknown value,
        // so nothing is sent back.
        int action = intent.getIntExtra("extra_action", -1);
        switch (action) {
            case 0:
                checkConnectivity();
                break;
            case 1:
                checkIncomingSettings();
                break;
            case 2:
                sendTestEmails();
                break;
            case 3:
                fetchAccountData();
                break;
        }
    }

    /**
     * Posts to the check URL: any HTTP status counts as reachable and ends in code 4, while an
     * IOException ends in code 2. Only a 200 response has its body consumed.
     */
    private void checkConnectivity() {
        reportProgress(R.string.account_setup_check_settings_title);
        reportStatus(R.string.account_setup_check_settings_title);
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // the address asked is the setting "connectivityCheckUrl" (tests point it at this machine)
            HttpPost httpPost = new HttpPost(Preferences.getPreferences(K9.app).getSharedPreferences()
                    .getString("connectivityCheckUrl", "http://www.google.com"));

            HttpResponse response = httpClient.execute(httpPost);
            switch (response.getStatusLine().getStatusCode()) {
                case HttpStatus.SC_OK:
                    response.getEntity().consumeContent();
                    break;
            }
            // Store removal runs before code 4; if it fails it sends 11 itself, and code 4 still
            // follows.
            cleanUpStores();
            resultReceiver.send(4, null);
        } catch (IOException e) {
            resultReceiver.send(2, null);
            e.printStackTrace();
        } finally {
            // Shutting down the connection manager in finally releases the client's connections on
            // both outcomes.
            httpClient.getConnectionManager().shutdown();
        }
    }

    // Removes the account's message stores, and the Exchange stores for EAS accounts
    private void cleanUpStores() {
        // Any exception skips the remaining removals, including the check interval update, and is
        // reported as code 11.
        try {
            MessageStore.remove(account.getUuid());
            MessageStore.removeLocal(account.getUuid());
            if (account.supportsEas()) {
                EasContactsStore.removeStore(account.getUuid());
                EasContactsStore.removeLocalStore(account.getUuid());
                EasCalendarStore.removeStore(account.getUuid());
                EasCalendarStore.removeLocalStore(account.getUuid());
                EasNotesStore.removeNotesStore(account.getUuid());
                EasNotesStore.removeLocalNotesStore(account.getUuid());
                EasTasksStore.removeStore(account.getUuid());
                EasTasksStore.removeLocalStore(account.getUuid());
                // Same value checkIncomingSettings sets for idle-capable IMAP accounts.
                account.updateCheckInterval(-2);
            }
        } catch (Exception e) {
            resultReceiver.send(11, null);
            e.printStackTrace();
        }
    }

    /**
     * Checks the remote store's settings, saves the account as checked, and then starts a folder
     * refresh: EAS stores refresh the Exchange stores, the rest list folders. Success is code 6.
     */
    private void checkIncomingSettings() {
        try {
            MessageStore store = account.getRemoteStore();
            if (!account.supportsEas()) {
                reportProgress(R.string.account_setup_check_settings_check_incoming_msg);
                reportStatus(R.string.account_setup_check_settings_check_incoming_msg);
            } else  {
                reportProgress(R.string.account_setup_check_settings_check_exchange_msg);
                reportStatus(R.string.account_setup_check_settings_check_exchange_msg);
            }
            store.checkSettings();
            // The flag is set and saved only when checkSettings returns without throwing.
            account.setSettingsChecked(true);
            account.savePreferences(Preferences.getPreferences(K9.app));
            // Idle-capable IMAP accounts get check interval -2, the value cleanUpStores sets for
            // EAS accounts.
            if (store.getTYPE() == MessageStore.STORE_TYPE.IMAP && account.isIdleCapable()) {
                account.updateCheckInterval(-2);
            }
            if (store.getTYPE() == MessageStore.STORE_TYPE.EAS) {
                K9.app.getCommandManager(account.getUuid()).refreshEasStores(account, null);
            } else {
                K9.app.getCommandManager(account.getUuid()).listFolders(account, true, null, K9.app.getMessagingController(account));
            }
            resultReceiver.send(6, null);

        } catch (AuthenticationFailedException e) {
            resultReceiver.send(3, null);
            e.printStackTrace();
        } catch (EasTooManyFrequentRequests e) {
            resultReceiver.send(16, null);
            e.printStackTrace();
        } catch (TooManyConnectionsException e) {
            resultReceiver.send(13, null);
            e.printStackTrace();
        } catch (LogThroughWebException e) {
            // The server's message goes to the caller under "extra_message" with code 14.
            Bundle result = new Bundle();
            result.putString("extra_message", e.getMessage());
            resultReceiver.send(14, result);
            e.printStackTrace();
        } catch (CertificateValidationException e) {
            // A recorded server chain gives code 9; without one the failure is reported as code 3.
            if(TrustManagerFactory.getLastCertificateChain() != null)
                resultReceiver.send(9, null);
            else {
                resultReceiver.send(3, null);
                e.printStackTrace();
            }
        } catch (MessagingException e) {
            // Status 177 maps to code 15, and a server chain that is not trusted to 9, so the user
            // is offered the chain. Every other messaging failure maps to 5.
            if(e.getStatus()==177) {
                resultReceiver.send(15, null);
            } else if (e.getCause() instanceof SSLException && TrustManagerFactory.getLastCertificateChain() != null) {
                resultReceiver.send(9, null);
            } else {
                resultReceiver.send(5, null);
            }
            e.printStackTrace();
        }
    }

    /**
     * Sends a welcome and a feedback message from the account to itself and waits for the first
     * send result. No stored failure gives code 8; root-cause text with 550, 553 or 535 gives 3;
     * other send failures, an interruption, or an error while building a message give 7.
     */
    private void sendTestEmails() {
        try {
            // Cleared so that a failure stored by an earlier intent can't be read as this send's
            // result.
            sendException = null;
            // WebDav accounts get no progress or status message, but the messages are still sent.
            if (!(account.getRemoteStore() instanceof WebDavStore)) {
                if (!account.supportsEas()) {
                    reportProgress(R.string.account_setup_check_settings_check_outgoing_msg);
                    reportStatus(R.string.account_setup_check_settings_check_outgoing_msg);
                } else {
                    reportProgress(R.string.account_setup_check_settings_check_exchange_msg);
                    reportStatus(R.string.account_setup_check_settings_check_exchange_msg);
                }
            }

            // Both messages share one listener. The single wait below returns on the first
            // notification, whichever send it comes from; the lock is held from the first send,
            // so no notification comes before the wait.
            synchronized (sendLock) {
                MessagingListener listener = new CheckingSetupIntentService$1(this);
                IMimeMessage welcome = buildSetupTestMessage(CheckingSetupIntentService.this, account, R.string.welcome_email_title, R.raw.welcome_message_body);
                K9.app.getMessagingController(account).sendMessage(welcome, listener);

                IMimeMessage feedback = buildSetupTestMessage(CheckingSetupIntentService.this, account, R.string.feedback_email_title, R.raw.feedback_message_body);
                K9.app.getMessagingController(account).sendMessage(feedback, listener);

                // Wait until the listener reports a send result
                sendLock.wait();
            }

            // For example, the root-cause text "error 553" throws the sending-failed exception,
            // and its catch sends code 3; "error 535" throws the login exception, which the
            // AuthenticationFailedException catch turns into code 3.
            if(sendException != null) {
                String exMessage = MessagingController.getRootCauseMessage(sendException);
                if(exMessage.contains("550") || exMessage.contains("553")) {
                    throw new CheckingSetupIntentService$SendingMessageFailedException(CheckingSetupIntentService.this, getString(R.string.check_settings_sending_message_failed));
                } else if(exMessage.contains("535")) {
                    throw new CheckingSetupIntentService$LoginFailedException(CheckingSetupIntentService.this, getString(R.string.check_settings_login_failed));
                } else {
                    // Any other failure text becomes a MessagingException, which the catch below
                    // reports as code 7.
                    throw new MessagingException("");
                }
            }

            resultReceiver.send(8, null);

        } catch (AuthenticationFailedException e) {
            resultReceiver.send(3, null);
            e.printStackTrace();
        } catch (EasTooManyFrequentRequests e) {
            resultReceiver.send(16, null);
            e.printStackTrace();
        } catch (CertificateValidationException e) {
            if(TrustManagerFactory.getLastCertificateChain() != null) {
                resultReceiver.send(9, null);
            } else {
                resultReceiver.send(3, null);
                e.printStackTrace();
            }
        } catch (CheckingSetupIntentService$SendingMessageFailedException e) {
            resultReceiver.send(3, null);
            e.printStackTrace();
        } catch (InterruptedException e) {
            resultReceiver.send(7, null);
            e.printStackTrace();
        } catch (MessagingException e) {
            resultReceiver.send(7, null);
            e.printStackTrace();
        } catch (IOException e) {
            resultReceiver.send(7, null);
            e.printStackTrace();
        }
    }

    /**
     * For EAS accounts it first starts contact, calendar, task and note syncs, then syncs the
     * inbox and blocks until the listener reports. Whether the wait ends by notify, by timeout or
     * by interruption, the caller gets code 12; only a wait that is not interrupted goes on to
     * complete setup.
     */
    private void fetchAccountData() {
        reportProgress(R.string.account_setup_check_settings_fetch);
        reportStatus(R.string.account_setup_check_settings_fetch);
        MessagingListener listener = new CheckingSetupIntentService$2(this);
        if (account.supportsEas()) {
            K9.app.getEasContactsController(account).synchronize(null);
            K9.app.getEasCalendarController(account).synchronize(null);
            K9.app.getEasTasksController(account).synchronize(null);
            K9.app.getEasNotesController(account).synchronize(null);
        }
        try {
            // Non-EAS accounts wait at most 30 seconds for the first folder result; the lock is
            // held from the sync's start, so its result can't come before the wait.
            synchronized (fetchLock) {
                K9.app.getMessagingController(account).synchronizeFolder(account.getInboxFolderName(), listener, null);
                if (!account.supportsEas()) {
                    fetchLock.wait(30000);
                } else {
                    // EAS accounts wait with no limit, so the step ends only when the inbox sync
                    // reports folder stats or a rename.
                    fetchLock.wait();
                }
            }
            // setSetup(false) is applied and saved only when Preferences has a default account.
            if (Preferences.getPreferences(K9.app).getDefaultAccount() != null) {
                account.setSetup(false);
                account.savePreferences(Preferences.getPreferences(K9.app));
            }
            // Runs even when the 30 second wait timed out with no result.
            K9.onSetupCompleted(this);
            resultReceiver.send(12, null);
        } catch (InterruptedException e) {
            // An interruption still gives code 12 but skips the account update and
            // K9.onSetupCompleted.
            resultReceiver.send(12, null);
        }
    }

    /**
     * Code 0 with the resource text; reportStatus sends the same text as code 1, and the steps
     * call the two in that order.
     */
    private void reportProgress(int resId) {
        Bundle result = new Bundle();
        result.putString("extra_message", getString(resId));
        resultReceiver.send(0, result);
    }

    private void reportStatus(int resId) {
        Bundle result = new Bundle();
        result.putString("extra_message", getString(resId));
        resultReceiver.send(1, result);
    }

    /**
     * Replaced by each onHandleIntent call; every step reports through the one the current intent
     * carried.
     */
    private ResultReceiver resultReceiver;

    /**
     * sendLock pairs with CheckingSetupIntentService$1 and fetchLock with
     * CheckingSetupIntentService$2; both are package-visible so those listeners can lock and
     * notify them.
     */
    final Object sendLock = new Object();
    final Object fetchLock = new Object();

    /**
     * Written by the listener under sendLock and read after the wait; null means the send finished
     * without a folder error.
     */
    Exception sendException;

    /**
     * Reloaded from Preferences.getCheckedAccount on every intent.
     */
    private Account account;

    /**
     * Builds an HTML message from the account's address to itself, with the subject and body taken
     * from the given string and raw resources. The same four inline PNG parts follow the body
     * whichever body is chosen, so both test messages carry them. A raw resource that can't be
     * read ends in an IOException.
     */
    public static IMimeMessage buildSetupTestMessage(Context context, Account account, int titleResId, int bodyResId)
            throws MessagingException, IOException {
        IMimeMessage message = new MimeMessage();
        message.setSentDate(new Date());
        Address address = new Address(account.getEmail(), null);
        message.setFrom(address);
        message.setRecipients(Message.RecipientType.TO, new Address[]{address});
        message.setSubject(context.getString(titleResId));
        message.setHeader("User-Agent", context.getString(R.string.message_header_mua));
        message.setHeader("Content-Type", "text/html");
        message.setHeader("Reply-To", "contact@vendor.example");

        // new String(byte[]) decodes the bytes with the platform default charset.
        String body = new String(readRaw(context, bodyResId));
        TextBody textBody = new TextBody(body);
        // Length equal to the whole body with offset 0 makes the composed text span the full body.
        textBody.setComposedMessageLength(body.length());
        textBody.setComposedMessageOffset(0);

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart contentMsg = new MimeBodyPart(textBody, "text/html");
        multipart.addBodyPart(contentMsg);

        // Each image is its own part after the HTML part; for "welcome_logo.png" its Content-ID
        // header reads <<welcome_logo.png>>.
        multipart.addBodyPart(buildInlineImagePart(context, R.raw.welcome_logo, "welcome_logo.png"));
        multipart.addBodyPart(buildInlineImagePart(context, R.raw.welcome_top, "welcome_top.png"));
        multipart.addBodyPart(buildInlineImagePart(context, R.raw.welcome_divider, "welcome_divider.png"));
        multipart.addBodyPart(buildInlineImagePart(context, R.raw.welcome_bottom, "welcome_bottom.png"));

        message.setBody(multipart);

        return message;
    }

    /** The whole raw resource; its stream is closed once read. */
    private static byte[] readRaw(Context context, int resId) throws IOException {
        // A read failure still closes the stream before the IOException leaves, and closeQuietly
        // drops any error from closing.
        InputStream in = context.getResources().openRawResource(resId);
        try {
            return IOUtils.toByteArray(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Wraps a raw PNG resource as an inline base64 part whose Content-Type name,
     * Content-Description and Content-Disposition filename all use fileName.
     */
    private static MimeBodyPart buildInlineImagePart(Context context, int resId, String fileName) throws Resources.NotFoundException, IOException, MessagingException {
        byte[] image = readRaw(context, resId);

        MELocalStore$LocalBinaryBody binaryBody = new MELocalStore$LocalBinaryBody(image);
        MimeBodyPart mimeBodyPart = new MimeBodyPart(binaryBody);

        mimeBodyPart.setHeader("Content-Type", "image/png; name=\"" + fileName + "\"");
        mimeBodyPart.setHeader("Content-Description", fileName);
        mimeBodyPart.setHeader("Content-ID", "<<" + fileName + ">>");
        mimeBodyPart.setHeader("Content-Transfer-Encoding", "base64");
        mimeBodyPart.setHeader("Content-Disposition", "inline; filename=\"" + fileName + "\"");

        return mimeBodyPart;
    }
}
