package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.Part;

/**
 * Handed along with a message to compose and to the message view, for what they report back about
 * the mail message they work on.
 */
public class MailMessageCallback {
    private volatile Part loadedPart;

    /**
     * The message view has opened a signed or encrypted layer and shows this part of it.
     */
    public void onPartLoaded(Part part) {
        loadedPart = part;
    }
}
