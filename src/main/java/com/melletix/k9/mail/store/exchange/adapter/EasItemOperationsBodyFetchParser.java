/*
 * Reads an ItemOperations fetch response in which body content is carried as separate parts of a
 * multipart response. It follows EasItemOperationsParser's walk over items matched by uid. For
 * body data, though, it reads a part id and copies that part from the multipart parser into the
 * message with parsePartBody, rather than reading inline text.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.EasStore;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class EasItemOperationsBodyFetchParser extends EasItemOperationsParser {
    private EasMultipartResponseParser multipartParser;

    public EasItemOperationsBodyFetchParser(InputStream instream, EasStore.EasMessageFolder folder, Account account, IMessage[] messages, EasMultipartResponseParser multipartParser) throws IOException {
        super(instream, folder, account, messages);
        this.multipartParser = multipartParser;
    }

    @Override
    protected void parseMessages() throws IOException, MessagingException {
        String uid = null;
        // An item whose uid matches no requested message is skipped as a whole, so the stream
        // stays in step. The uid tag must come before the item element to be matched.
        while (nextTag(1286) != END) {
            if (currentTag == 1291) {
                EasStore.EasMessage message = findMessage(uid);
                if (message != null) {
                    parseMessageElements(message);
                } else {
                    skipTag();
                }
            } else if (currentTag == 13) {
                uid = readString();
            } else {
                skipTag();
            }
        }
    }

    @Override
    protected void parseBodyData(IMessage msg) throws IOException {
        // -1 means no part id was seen, and in that case the message body is left untouched. For
        // example, a part id of 2 copies part 2 from multipartParser.
        int partId = -1;
        while (nextTag(1098) != END) {
            switch (currentTag) {
                case 1094:
                    readString();
                    break;
                case 1100:
                    readInt();
                    break;
                case 1101:
                    String truncated = readString();
                    MLog.debug(MLog.getTag(this), "is truncated: " + truncated);
                    break;
                case 1297:
                    partId = readInt();
                    break;
                default:
                    skipTag();
            }
        }
        if (partId != -1) {
            MLog.debug(MLog.getTag(this), "bodyParser -- > partId = " + partId);
            try {
                ((EasStore.EasMessage) msg).parsePartBody(new BufferedInputStream(multipartParser.copyPart(partId)));
            } catch (MessagingException e) {
                // Only the exception message is kept when rewrapping it as IOException; the cause
                // is dropped.
                throw new IOException(e.getMessage());
            }
        }
    }


}
