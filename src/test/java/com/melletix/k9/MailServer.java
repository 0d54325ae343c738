package com.melletix.k9;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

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
        account.setStoreUri2("imap://PLAIN:alice:" + password + "@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri2("smtp://alice:" + password + "@127.0.0.1:" + greenMail.getSmtp().getPort());
        return account;
    }
}
