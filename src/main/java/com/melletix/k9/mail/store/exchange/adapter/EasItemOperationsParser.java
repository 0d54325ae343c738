/*
 * Parses an ItemOperations fetch response and writes the fetched fields into messages supplied by
 * the caller. It reuses parseMessageTag from EasEmailSyncParser. parseResponse checks the first
 * tag, passes status values to handleStatus and descends into each fetch response. There, every
 * item is matched by uid with findMessage before its children are parsed into that message.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.Account;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.EasStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses an ItemOperations Fetch response for the given messages.
 *
 */

public class EasItemOperationsParser extends EasEmailSyncParser {

    /**
     * Messages supplied by the caller; parsed fields are written into these same objects.
     */
    IMessage[] requestedMessages;

    public EasItemOperationsParser(InputStream in, EasStore.EasMessageFolder folder, Account account, IMessage[] msgs)
            throws IOException {
        super(in, folder, account);
        requestedMessages = msgs;
    }

    @Override
    public boolean parseResponse() throws IOException, MessagingException {
        // The stream must open with tag 1285; otherwise EasParserException is thrown before
        // anything else is parsed.
        if (nextTag(0) != 1285)
            throw new EasParserException();
        while (nextTag(0) != END) {
            if (currentTag == 1285) {
                // nothing to do for this tag
            } else if (currentTag == 1293) {
                handleStatus(readInt());
            } else if (currentTag == 1294) {
                parseFetchResponse();
            } else {
                skipTag();
            }
        }
        // Returns false once the whole stream has been consumed.
        return false;
    }

    private void parseFetchResponse() throws IOException, MessagingException {
        while (nextTag(1294) != END) {
            if (currentTag == 1286) {
                parseMessages();
            } else {
                skipTag();
            }
        }
    }

    protected void parseMessages() throws IOException, MessagingException {
        // uid carries over between items, so an item without its own tag 13 is matched with the
        // previous id.
        String uid = null;
        while (nextTag(1286) != END) {
            if (currentTag == 1291) {
                EasStore.EasMessage message = findMessage(uid);
                if (message != null) {
                    parseMessageElements(message);
                }
            } else if (currentTag == 13) {
                uid = readString();
            } else {
                skipTag();
            }
        }
    }

    protected void parseMessageElements(EasStore.EasMessage msg) throws IOException, MessagingException {
        while (nextTag(1291) != END) {
            parseMessageTag(msg);
        }
    }

    protected EasStore.EasMessage findMessage(String uid) {
        // Linear search that returns the first message whose uid equals the given one, cast to
        // EasStore.EasMessage, or null. getUid() is called on each message, so every requested
        // message needs a non-null uid.
        for (IMessage msg : requestedMessages) {
            if (msg.getUid().equals(uid)) {
                return (EasStore.EasMessage) msg;
            }
        }
        return null;
    }
}
