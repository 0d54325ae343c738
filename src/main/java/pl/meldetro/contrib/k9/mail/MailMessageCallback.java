package pl.meldetro.contrib.k9.mail;

/**
 * Handed along with a message to compose and to the message view, for what they report back about
 * the mail message they work on.
 */
public class MailMessageCallback {
}
