/*
 * Reads a move-items response and records, for each item the server reports, the id it was moved
 * from and the id it now has. parse requires opening tag 325 and passes each tag 330 block to
 * parseMoveItems. Any failing status aborts the whole parse with an exception, and a completed
 * parse always returns true.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.MLog;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.exchange.EasException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class MoveItemsParser extends Parser {

    /**
     * Filled during parse; a repeated source id overwrites its earlier entry.
     */
    private HashMap<String, String> pendingMoves = new HashMap<>();
    public MoveItemsParser(InputStream in) throws IOException {
        super(in);
    }

    @Override
    public boolean parse() throws IOException, EasException, MessagingException {
        if (nextTag(0) != 325) {
            throw new EasParserException();
        }
        while (nextTag(0) != END) {
            if (tag == 330) {
                parseMoveItems();
            } else {
                skipTag();
            }
        }
        return true;
    }

    private void parseMoveItems() throws IOException {
        String sourceId = null, destId = null;
        while (nextTag(330) != END) {
            if (tag == 331) {
                int status = getValueInt();
                handleStatus(status);
                // Status 3 is the only value accepted, and it triggers nothing further.
                if (status != 3) {
                    if (status == 140) {
                        throw new EasNeedsProvisioningException();
                    } else if (status == 5 || status == 2 || status == 1) {
                        throw new EasMoveItemsNoSourceOrDestinationFolderException();
                    } else {
                        MLog.error("mySecureMail", "MoveItem failed: " + status);
                        throw new EasParserException("Move item error");
                    }
                }
            } else if (tag == 327) {
                sourceId = getValue();
            } else if (tag == 332) {
                destId = getValue();
            } else {
                skipTag();
            }
        }
        // A block missing either id is left out of the map without any error.
        if (sourceId != null && destId != null) {
            pendingMoves.put(sourceId, destId);
        }
    }

    /** The moves the server made: new server id by old one. */
    public HashMap<String, String> getPendingMoves() {
        // Returns the field itself, not a copy, so changes by the caller affect this parser's map.
        return pendingMoves;
    }

}
