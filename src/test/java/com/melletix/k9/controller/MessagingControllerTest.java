package com.melletix.k9.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MailServer;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.ImapStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Store;

/**
 * An IMAP account against GreenMail on loopback: the sync, the changes made here and the outbox.
 *
 * Kept out of src/test/java until the core it runs through (K9, Account, the local store,
 * AbstractController, MessageReference) compiles; then it moves there.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingControllerTest {
    private GreenMail greenMail;
    private Account account;
    private MessagingController controller;

    @Before
    public void setUp() {
        greenMail = MailServer.start();
        greenMail.setUser("bob@example.com", "bob", "secret");
        account = account("secret");
        controller = K9.app.getMessagingController(account);
    }

    private Account account(String password) {
        Account account = MailServer.account(greenMail, password);
        account.getPreferences().setTrashFolderName("Trash");
        account.getPreferences().setSentFolderName("Sent");
        // the test hands the pending commands to the server itself
        account.getPreferences().setSynchronizeChangesInstantly(false);
        return account;
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private Store server() throws Exception {
        Store store = greenMail.getImap().createSession().getStore("imap");
        store.connect("127.0.0.1", greenMail.getImap().getPort(), "alice", "secret");
        return store;
    }

    private IMessage[] syncInbox() throws Exception {
        K9.app.getCommandManager(account.getUuid()).syncMessagingFolders(account, null);
        controller.synchronizeFolderNow("INBOX", null);
        AbstractLocalMessageFolder inbox = account.getLocalStore().getFolder("INBOX");
        inbox.open(com.melletix.k9.mail.Folder.OpenMode.READ_WRITE);
        return inbox.getMessages(null);
    }

    private void processPending() throws Exception {
        K9.app.getCommandManager(account.getUuid()).processPendingCommandsNow(account, null);
    }

    @Test
    public void syncBringsServerMessagesAndChangesReachServer() throws Exception {
        GreenMailUtil.sendTextEmail("alice@example.com", "bob@example.com", "Hello", "first body",
                greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(1);
        Store store = server();
        store.getFolder("Archive").create(Folder.HOLDS_MESSAGES);

        IMessage[] local = syncInbox();
        assertEquals(1, local.length);
        assertEquals("Hello", local[0].getSubject());

        controller.setFlag(local, Flag.FLAGGED, true, null);
        processPending();
        Folder serverInbox = store.getFolder("INBOX");
        serverInbox.open(Folder.READ_ONLY);
        assertTrue(serverInbox.getMessage(1).isSet(Flags.Flag.FLAGGED));
        serverInbox.close(false);

        controller.moveMessages(local, "Archive", null);
        processPending();
        assertEquals(0, store.getFolder("INBOX").getMessageCount());
        assertEquals(1, store.getFolder("Archive").getMessageCount());
    }

    @Test
    public void deleteMovesToTrashOnServer() throws Exception {
        GreenMailUtil.sendTextEmail("alice@example.com", "bob@example.com", "Bye", "gone",
                greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(1);
        Store store = server();
        store.getFolder("Trash").create(Folder.HOLDS_MESSAGES);

        controller.deleteMessages(syncInbox(), null);
        processPending();
        assertEquals(0, store.getFolder("INBOX").getMessageCount());
        assertEquals(1, store.getFolder("Trash").getMessageCount());
    }

    @Test
    public void messageFromOutboxArrivesInRecipientsInbox() throws Exception {
        MimeMessage message = new MimeMessage();
        message.setFrom(new Address("alice@example.com"));
        message.setRecipients(RecipientType.TO, new Address[] {new Address("bob@example.com")});
        message.setSubject("Sent from the outbox");
        message.setBody(new TextBody("body"));

        controller.sendMessage(message, null);

        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        Store bob = greenMail.getImap().createSession().getStore("imap");
        bob.connect("127.0.0.1", greenMail.getImap().getPort(), "bob", "secret");
        Folder inbox = bob.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        assertEquals("Sent from the outbox", inbox.getMessage(1).getSubject());
    }

    @Test
    public void wrongPasswordEndsInAuthenticationFailedException() throws Exception {
        try {
            new ImapStore(account("wrong")).getPersonalNamespaces(true);
            fail();
        } catch (AuthenticationFailedException expected) {
        }
    }
}
