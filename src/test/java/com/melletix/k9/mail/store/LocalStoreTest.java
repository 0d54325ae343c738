/*
 * Checks the local message store with no server involved. Two messages are appended to a local
 * inbox, listed, flagged, and moved to a second folder. One is then found by a subject search,
 * marked deleted and finally destroyed. A second test shows that an account pointing at an unknown
 * storage provider fails with UnavailableStorageException when a folder is opened.
 */
package com.melletix.k9.mail.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.Searchfield;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /**
     * Builds a message with a fixed sender and the given UID, subject and sent date in
     * milliseconds. The date decides the list order below.
     */
    private static MimeMessage message(String uid, String subject, long date) throws Exception {
        MimeMessage message = new MimeMessage();
        message.setUid(uid);
        message.setSubject(subject);
        message.setFrom(new Address("carol@example.com", "Carol"));
        message.setSentDate(new Date(date));
        message.setBody(new TextBody("Hello " + subject));
        return message;
    }

    private static Account account() {
        Account account = Preferences.getPreferences(K9.app).newAccount("bob@example.com");
        account.setStoreUri("imap://bob@127.0.0.1");
        return account;
    }

    @Test
    public void messagesAreListedFlaggedMovedFoundAndDeleted() throws Exception {
        MELocalStore store = new MELocalStore(account(), K9.app);
        LocalStore.LocalMessageFolder inbox = (LocalStore.LocalMessageFolder) store.getFolder("Inbox");
        inbox.appendMessages(new IMessage[] { message("1", "Quarterly report", 1000), message("2", "Lunch", 2000) });

        IMessage[] listed = inbox.getMessages(null);
        assertEquals(2, listed.length);
        // The list is newest first: the message dated 2000 ms comes before the one dated 1000 ms.
        assertEquals("Lunch", listed[0].getSubject());

        // listed[1] is the older message, UID "1", so the check below looks it up by that UID.
        inbox.setFlags(new IMessage[] { listed[1] }, new Flag[] { Flag.FLAGGED }, true);
        assertEquals(1, inbox.getFlaggedMessageCount());
        assertTrue(inbox.getMessage("1").isFlagSet(Flag.FLAGGED));

        Folder archive = store.getFolder("Archive");
        // Moving takes the message out of the inbox count and adds it to the archive count.
        inbox.moveMessages(new IMessage[] { inbox.getMessage("1") }, archive);
        assertEquals(1, inbox.getMessageCount());
        assertEquals(1, archive.getMessageCount());

        LocalSearch search = new LocalSearch();
        search.and(Searchfield.SUBJECT, "report", Attribute.CONTAINS);
        // The search covers every folder of the store, so the match reports the folder the message
        // now lives in.
        IMessage[] found = store.searchForMessages(null, search, -1, -1, false);
        assertEquals(1, found.length);
        assertEquals("Archive", found[0].getFolder().getName());

        // Setting DELETED removes the message from counts and searches, but the row stays: the
        // getMessages call with true below still finds it.
        found[0].setFlag(Flag.DELETED, true);
        assertEquals(0, archive.getMessageCount());
        assertEquals(0, store.searchForMessages(null, search, -1, -1, false).length);
        ((LocalStore.LocalMessage) ((LocalStore.LocalMessageFolder) archive).getMessages(null, true)[0]).destroyRecord();
        assertEquals(0, ((LocalStore.LocalMessageFolder) archive).getMessages(null, true).length);
    }

    @Test
    public void unknownStorageIsUnavailable() throws Exception {
        Account account = account();
        // No storage provider has this id, and opening a folder needs its storage, so the open
        // fails.
        account.getPreferences().setLocalStorageProviderId("NoSuchStorage");
        try {
            new MELocalStore(account, K9.app).getFolder("Inbox").open(Folder.OpenMode.READ_WRITE);
            fail();
        } catch (UnavailableStorageException e) {
            // StorageManager also reports the unknown id as not ready.
            assertFalse(StorageManager.getInstance(K9.app).isReady("NoSuchStorage"));
        }
    }
}
