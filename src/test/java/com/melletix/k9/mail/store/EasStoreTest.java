/*
 * Drives an Exchange account against an EasServer started fresh for each test. The tests cover the
 * settings check, folder and inbox sync, flag and delete commands queued locally, sending, push,
 * and a rejected password. setUp starts the server before building the account, because the
 * account's store and transport URIs embed the server's port. tearDown stops the server. Instant
 * sync is off, so queued changes reach the server only when processPending runs them. Results are
 * then checked both in the server's folder listings and through a second account that syncs the
 * same mailbox.
 */
package com.melletix.k9.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.ListView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.service.MailService;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import pl.meldetro.securemail.R;
import pl.meldetro.stubs.eas.EasServer;

/** An Exchange account against the ActiveSync stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class EasStoreTest {
    private EasServer server;
    private Account account;
    private MessagingController controller;

    @Before
    public void setUp() throws Exception {
        // The account is made only after start, because its URIs use server.getPort(). Only the
        // user and password given here are accepted, as the wrong-password test relies on.
        server = new EasServer(0, "alice@example.com", "secret", false);
        server.start();
        account = account("secret");
        controller = K9.app.getMessagingController(account);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Account account(String password) {
        // as the incoming settings page writes an Exchange account
        Account account = Preferences.getPreferences(K9.app).newAccount("alice@example.com");
        // The '@' in the user name is percent-encoded, so the URI's user-info ends at the single
        // literal '@' before the host.
        String uri = "eas://alice%40example.com:" + password + "@127.0.0.1:" + server.getPort();
        account.setStoreUri(uri);
        // The transport reuses the same URI, so sent mail also goes to this server.
        account.setTransportUri(uri);
        // the test hands the pending commands to the server itself
        account.getPreferences().setSynchronizeChangesInstantly(false);
        return account;
    }

    private static IMessage[] sync(Account account, String folder) throws Exception {
        // Pulls the folder from the server into the local store, then reads the local copy, so the
        // result shows what the sync stored.
        K9.app.getMessagingController(account).synchronizeFolderNow(folder, null);
        AbstractLocalMessageFolder local = account.getLocalStore().getFolder(folder);
        local.open(Folder.OpenMode.READ_WRITE);
        return local.getMessages(null, false);
    }

    private void processPending() throws Exception {
        // Runs the queued flag and delete commands against the server right away. Without this
        // call, the server checks after setFlag or deleteMessages would still see the old state.
        K9.app.getCommandManager(account.getUuid()).processPendingCommandsNow(account, null);
    }

    @Test
    public void provisionsAndSyncsFoldersAndMail() throws Exception {
        server.deliver("Message-ID: <1@example.com>\r\nFrom: bob@example.com\r\nTo: alice@example.com\r\nSubject: Hello\r\n\r\nfirst body\r\n");
        // checkSettings logs in and provisions the account, and this must happen before any folder
        // sync.
        account.getRemoteStore().checkSettings();
        K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);

        IMessage[] inbox = sync(account, "Inbox");
        assertEquals(1, inbox.length);
        assertEquals("Hello", inbox[0].getSubject());
        // the same mailbox on another device
        Account other = account("secret");
        K9.app.getCommandManager(other.getUuid()).syncMessagingFolders(other, null);
        // Before the pending commands run, the second account sees the message unflagged.
        assertFalse(sync(other, "Inbox")[0].isFlagSet(Flag.FLAGGED));

        controller.setFlag(inbox, Flag.FLAGGED, true, null);
        controller.setFlag(inbox, Flag.SEEN, true, null);
        processPending();
        // The server lists each message as its subject followed by its flags, so the one message
        // now reads as seen and flagged.
        assertEquals(Arrays.asList("Hello read flagged"), server.messages("Inbox"));
        // A fresh sync of the second account picks up the flag from the server.
        assertTrue(sync(other, "Inbox")[0].isFlagSet(Flag.FLAGGED));

        server.deliver("Message-ID: <2@example.com>\r\nFrom: bob@example.com\r\nTo: alice@example.com\r\nSubject: Second\r\n\r\nmore\r\n");
        inbox = sync(account, "Inbox");
        // The second delivery is found by a plain resync of the first account.
        assertEquals(2, inbox.length);

        // The server moves the deleted message into Deleted Items instead of dropping it, as the
        // two counts below show.
        controller.deleteMessages(new IMessage[] {inbox[0]}, null);
        processPending();
        assertEquals(1, server.messages("Inbox").size());
        assertEquals(1, server.messages("Deleted Items").size());
        // After a resync, the local inbox also drops to one message.
        assertEquals(1, sync(account, "Inbox").length);
    }

    @Test
    public void searchBySubjectFindsSyncedMail() throws Exception {
        server.deliver("Message-ID: <1@example.com>\r\nFrom: bob@example.com\r\nTo: alice@example.com\r\nSubject: Hello\r\n\r\nfirst body\r\n");
        account.getRemoteStore().checkSettings();
        K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);
        sync(account, "Inbox");
        com.melletix.k9.search.LocalSearch search = new com.melletix.k9.search.LocalSearch();
        search.and(com.melletix.k9.search.SearchSpecification.Searchfield.SUBJECT, "Hello",
                com.melletix.k9.search.SearchSpecification.Attribute.CONTAINS);
        // The search reads only the local store, so it finds the message only because the folder
        // sync above stored it.
        assertEquals(1, account.getLocalStore().searchForMessages(null, search, 0, -1, false).length);
    }

    @Test
    public void sentMessageLandsInSentItems() throws Exception {
        MimeMessage message = new MimeMessage();
        message.setFrom(new Address("alice@example.com"));
        message.setRecipients(RecipientType.TO, new Address[] {new Address("bob@example.com")});
        message.setSubject("Sent over Exchange");
        message.setBody(new TextBody("body"));

        // The listener's sendFinished releases the latch, and the test fails if that takes more
        // than 60 seconds.
        final CountDownLatch sent = new CountDownLatch(1);
        controller.sendMessage(message, new MessagingListener() {
            @Override
            public void sendFinished(Account account) {
                sent.countDown();
            }
        });
        assertTrue(sent.await(60, TimeUnit.SECONDS));
        // The sent copy is stored in Sent Items on the server and marked read.
        assertEquals(Arrays.asList("Sent over Exchange read"), server.messages("Sent Items"));
    }

    @Test
    public void pushBringsMailDeliveredToTheServerWithoutACheck() throws Exception {
        // as the wizard leaves an Exchange account set to push: folders and inbox synced by its
        // server check, then the mail service restarted by its options page
        account.setAutomaticCheckIntervalMinutes(-2);
        // Push is turned on for first-class folders, and the account is saved so that MailService
        // reads these settings when it restarts.
        account.setFolderPushMode(Account.FolderMode.FIRST_CLASS);
        Preferences.getPreferences(K9.app).saveAccount(account);
        K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);
        sync(account, "Inbox");
        MailService.restart(K9.app, null);
        // Robolectric records started services but does not run them, so the last recorded intent
        // is used to create and start MailService by hand.
        List<Intent> started = Shadows.shadowOf(K9.app).getAllStartedServices();
        Robolectric.buildService(MailService.class, started.get(started.size() - 1)).create().startCommand(0, 1);
        try {
            // the launcher's list shows it as it arrives
            ListView rows = ((PullToRefreshListView) Robolectric.setupActivity(MessageListActivity.class)
                    .findViewById(R.id.message_list)).getRefreshableView();
            // The mail is delivered only once the list is on screen, so only push, not a check,
            // can bring it in.
            server.deliver("Message-ID: <1@example.com>\r\nFrom: bob@example.com\r\nTo: alice@example.com\r\nSubject: Pushed\r\n\r\nbody\r\n");
            // A message with no Message-ID header must still arrive and show in the list.
            server.deliver("From: bob@example.com\r\nTo: alice@example.com\r\nSubject: No Message-ID\r\n\r\nbody\r\n");
            // Waits until both subjects appear among the list's rows.
            ExchangeServer.await(() -> ExchangeServer.rows(rows).contains("Pushed") && ExchangeServer.rows(rows).contains("No Message-ID"));
        } finally {
            // Pushers are stopped in finally, so push stays active past this test only if
            // stopPushers itself fails.
            K9.app.getCommandManager(account.getUuid()).stopPushers();
        }
    }

    @Test
    public void wrongPasswordEndsInAuthenticationFailedException() throws Exception {
        try {
            // A store built with the wrong password must fail checkSettings with
            // AuthenticationFailedException. Any other exception escapes and fails the test.
            new EasStore(account("wrong")).checkSettings();
            fail();
        } catch (AuthenticationFailedException expected) {
        }
    }
}
