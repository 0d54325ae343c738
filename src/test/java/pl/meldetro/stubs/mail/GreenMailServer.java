package pl.meldetro.stubs.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Starts GreenMail (the served test mail server) on 127.0.0.1 for runs by hand: IMAP on 3143 and
 * SMTP on 3025, with one mailbox per "address password" pair given (the login is the address).
 */
public class GreenMailServer {
    public static void main(String[] args) throws InterruptedException {
        GreenMail greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(3143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
                new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        greenMail.start();
        for (int i = 0; i + 1 < args.length; i += 2) {
            greenMail.setUser(args[i], args[i], args[i + 1]);
        }
        System.out.println("IMAP 127.0.0.1:3143, SMTP 127.0.0.1:3025; stop with Ctrl-C");
        Thread.currentThread().join();
    }
}
