package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.Account;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a Sync response for one folder: the new sync key, the status, the server's commands and
 * the responses to the client's commands, which subclasses parse for their kind of item.
 */
public abstract class AbstractSyncParser extends Parser {

    protected EasAbstractFolder folder;
    protected Account account;
    private String newSyncKey;
    private boolean moreAvailable;

    public AbstractSyncParser(InputStream in, EasAbstractFolder folder, Account account) throws IOException {
        super(in);
        this.folder = folder;
        this.account = account;
    }

    /** Reads the Commands element (22): what the server added, changed and deleted. */
    public abstract void parseCommands() throws IOException, MessagingException;

    /** Reads the Responses element (6): the server's answers to the client's commands. */
    public abstract void parseResponses() throws IOException, MessagingException;

    /** Called once the response has been read. */
    public abstract void commit() throws IOException;

    /** Called when the server rejects the sync key (status 3), before a sync from the start. */
    public abstract void wipe() throws IOException;

    @Override
    public boolean parse() throws IOException, MessagingException {
        return parseResponse();
    }

    /**
     * Returns true when the server has more to send: it said so, or this answered the first
     * request of a folder (sync key "0"), which brings no items.
     */
    public boolean parseResponse() throws IOException, MessagingException {
        boolean initial = folder != null && "0".equals(folder.getSyncKey());
        if (nextTag(0) != 5) {
            throw new EasParserException();
        }
        while (nextTag(5) != END) {
            if (tag == 28) {
                while (nextTag(28) != END) {
                    if (tag == 15) {
                        parseCollection();
                    } else {
                        skipTag();
                    }
                }
            } else if (tag == 14) {
                handleStatus(getValueInt());
            } else {
                skipTag();
            }
        }
        commit();
        return moreAvailable || (initial && status == 1 && newSyncKey != null);
    }

    private void parseCollection() throws IOException, MessagingException {
        while (nextTag(15) != END) {
            if (tag == 11) {
                newSyncKey = getValue();
            } else if (tag == 14) {
                handleStatus(getValueInt());
                if (status == 3) {
                    wipe();
                }
            } else if (tag == 22) {
                parseCommands();
            } else if (tag == 6) {
                parseResponses();
            } else if (tag == 20) {
                moreAvailable = true;
                skipTag();
            } else {
                skipTag();
            }
        }
    }

    public String getNewSyncKey() {
        return newSyncKey;
    }

    public int getResultStatus() {
        return status;
    }

    public int getResult() {
        return status;
    }
}
