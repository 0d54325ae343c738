package com.melletix.k9;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.controller.AbstractController;
import com.melletix.k9.controller.CommandDescription;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** GreenMail's IMAP and SMTP servers on loopback, and the program's account on them, as the mail tests use them. */
public final class MailServer {
    private MailServer() {
    }

    /** IMAP and SMTP on free loopback ports, with alice's mailbox (login alice, password secret). */
    public static GreenMail start() {
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        greenMail.setUser("alice@example.com", "alice", "secret");
        return greenMail;
    }

    /** alice's account on the server, logging in with the password; not saved yet. */
    public static Account account(GreenMail greenMail, String password) {
        Account account = Preferences.getPreferences(K9.app).newAccount("alice@example.com");
        account.setStoreUri("imap://PLAIN:alice:" + password + "@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri("smtp://alice:" + password + "@127.0.0.1:" + greenMail.getSmtp().getPort());
        return account;
    }

    /** Waits until the commands queued so far for the account, in the background, have run. */
    public static void awaitCommands(Account account) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        K9.app.getCommandManager(account.getUuid()).enqueueBackground(new CommandDescription("wait", account.getUuid()), null,
                new Runnable() {
                    public void run() {
                        done.countDown();
                    }
                }, AbstractController.ControllerType.MESSAGING_CONTROLLER);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
