/*
 * Turns the email items of an EAS sync response into EasStore.EasMessage objects, kept in three
 * lists: full messages, deleted ids and flag-only server changes. The overridden parseCommands and
 * parseResponses walk the tag stream with nextTag and dispatch on currentTag. They descend into
 * parseMessage and its helpers for each item, and skip tags they do not handle. The field serverId
 * is shared between parseMessageTag and parseMeetingRequest: the last value read becomes the
 * organizer of a meeting request parsed later. getMessages merges the lists into one result, and a
 * status read from a nested response element is exposed by getStatus.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.database.MeetingRequestDbManager;
import com.melletix.k9.mail.transport.AddressParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of {@link AbstractSyncParser} that parses the email items of an EAS Sync response into
 * EasStore.EasMessage objects.
 */

public class EasEmailSyncParser extends AbstractSyncParser {
    private Account account;
    /**
     * Full messages from parseAdd (commands) and parseChange (responses), in arrival order;
     * getMessages puts them first.
     */
    ArrayList<EasStore.EasMessage> messages = new ArrayList<>();
    /**
     * Ids collected by parseUidList from the deletion element; getMessages turns each id into a
     * DELETED delta message.
     */
    ArrayList<String> deletedUids = new ArrayList<>();
    /**
     * Flag-only changes; each one becomes an X_DELTA_ONLY message in getMessages.
     */
    ArrayList<EasEmailSyncParser$ServerChange> serverChanges = new ArrayList<>();
    /**
     * Last string read for tag 147. It starts empty and is not reset between messages.
     */
    private String serverId = "";
    /**
     * Written only by the status branch of parseResponses; it stays 0 if the response lacked that
     * element.
     */
    private int status = 0;

    /**
     * Passes null stream, folder and account to the base class; the account field also stays null.
     */
    public EasEmailSyncParser() throws IOException {
        super(null, null, null);
    }

    public EasEmailSyncParser(InputStream in, EasStore.EasMessageFolder folder, Account account) throws IOException {
        super(in, folder, account);
        this.account = account;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public void wipe() {
        try {
            // Finds the local folder whose name matches the synced folder. If it exists, the
            // folder's stored emails are deleted through ClearFolderCallback. Any exception is
            // printed and swallowed, so wipe does not throw.
            final AbstractLocalMessageFolder lFolder = account.getLocalStore().getFolder(folder.getName());
            if (lFolder != null)
                account.getLocalStore().getDatabase().execute(true, new EasEmailSyncParser$ClearFolderCallback(this, lFolder));
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads children until endTag closes, so the caller passes the tag of the element it has just
     * entered; parseAdd and parseChange pass 29.
     */
    public void parseMessage(EasStore.EasMessage msg, int endTag) throws IOException, MessagingException {
        // nextTag returns 3 once the end of the enclosing element is reached
        while (nextTag(endTag) != END) {
            parseMessageTag(msg);
        }
    }

    /**
     * Each case must consume its element through readString, readInt, a nested parser or skipTag;
     * otherwise the following nextTag calls fall out of step with the stream.
     */
    protected void parseMessageTag(EasStore.EasMessage msg) throws IOException, MessagingException {
        switch (currentTag) {
            case 150:
                msg.setRecipients(Message.RecipientType.TO, AddressParser.parse(readString()));
                break;
            case 152:
                Address[] from = AddressParser.parse(readString());
                // Only the first parsed address becomes the sender; a null or empty result leaves
                // From unchanged.
                if (from != null && from.length > 0)
                    msg.setFrom(from[0]);
                break;
            case 151:
                msg.setRecipients(Message.RecipientType.CC, AddressParser.parse(readString()));
                break;
            case 153:
                msg.setReplyTo(AddressParser.parse(readString()));
                break;
            case 143:
                try {
                    // This uses parseIsoDateLocal, unlike the parseIsoDate calls used for meeting
                    // dates.
                    msg.setInternalDate(EasUtils.parseIsoDateLocal((readString())));
                } catch (ParseException e) {
                    // a date that cannot be parsed is ignored
                }
                break;
            case 148:
                msg.setSubject(readString());
                break;
            case 149:
                // Only the value 1 sets SEEN; any other integer clears it.
                msg.setFlag(Flag.SEEN, readInt() == 1);
                break;
            case 134:
            // Both tag values open a body container, and parseBodyContainer uses whichever one was
            // read as its end tag.
            case 1102:
                parseBodyContainer(msg);
                break;
            case 140:
                String mimeData = readString();
                // getBytes() encodes with the platform default charset before the body is decoded.
                ByteArrayInputStream in = new ByteArrayInputStream(mimeData.getBytes());
                try {
                    msg.setBody(MimeUtility.decodeBody(in, null));
                } catch (MessagingException e) {
                    throw new IOException(e);
                }
                break;
            case 147:
                // This writes the field, not a local variable, so parseMeetingRequest can use the
                // value as organizer if this tag comes before the meeting element.
                serverId = readString();
                break;
            case 182:
                applyMimeText(msg, readString());
                break;
            case 183:
                // the value is read but not used
                if (readInt() == 1) {
                }
                break;
            case 186:
                // parseFlagged consumes the whole nested element and gives true only for a flag
                // status of 1 or 2.
                msg.setFlag(Flag.FLAGGED, parseFlagged());
                break;
            case 162:
                parseMeetingRequest(msg);
                break;
            case 1098:
                parseBodyData(msg);
                break;
            default:
                skipTag();
        }
    }

    /**
     * Parses the full MIME text as a MimeMessage and copies its body onto msg. It then marks the
     * message fully downloaded and clears the partial flag. A MessagingException is rethrown as
     * IOException with the original as cause.
     */
    private void applyMimeText(Message msg, String mimeText) throws IOException {
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(mimeText.getBytes());
            MimeMessage mmsg = new MimeMessage(in);
            MimeUtility.collectParts(mmsg, new ArrayList<Part>(), new ArrayList<Part>());
            msg.setBody(mmsg.getBody());
            msg.updateFlag(Flag.X_DOWNLOADED_FULL, true);
            msg.updateFlag(Flag.X_DOWNLOADED_PARTIAL, false);
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Gathers the children of the meeting element into a MeetingRequest. The message uid is stored
     * as location and the serverId field as organizer, so the organizer is the last tag 147 value
     * read before this point, possibly from an earlier message. Unknown tags are skipped.
     */
    protected void parseMeetingRequest(IMessage msg) throws IOException {
        MeetingRequest reqModel = new MeetingRequest();
        reqModel.setLocation(msg.getUid());
        reqModel.setOrganizer(serverId);
        while (nextTag(162) != END) {
            switch (currentTag) {
                case 177:
                    try {
                        // A date that fails to parse is logged and leaves only that field unset;
                        // parsing goes on with the next tag.
                        reqModel.setStartTime((EasUtils.parseIsoDate((readString()))));
                    } catch (ParseException e) {
                        MLog.error("EasEmailSyncParser", "Error while converting eas start date to java date");
                    }
                    break;
                case 158:
                    try {
                        reqModel.setEndTime(EasUtils.parseIsoDate((readString())));
                    } catch (ParseException e) {
                        MLog.error("EasEmailSyncParser", "Error while converting eas end date to java date");
                    }
                    break;
                case 157:
                    try {
                        reqModel.setDtStamp(EasUtils.parseIsoDate((readString())));
                    } catch (ParseException e) {
                        MLog.error("EasEmailSyncParser", "Error while converting eas dtstamp to java date");
                    }
                    break;
                case 178:
                    reqModel.setSensitivity(readInt());
                    break;
                case 159:
                    reqModel.setResponseType(readInt());
                    break;
                case 179:
                    reqModel.setTimeZone(readString());
                    break;
                case 165:
                    reqModel.setReminder(readInt());
                    break;
                case 154:
                    reqModel.setMeetingStatus(readInt());
                    break;
                case 167:
                    parseRecurrence(reqModel);
                    break;
                case 166:
                    // Any nonzero integer counts as all day.
                    reqModel.setAllDay(readInt() != 0);
                    break;
                case 160:
                    reqModel.setBusyStatus(readInt());
                    break;
                case 180:
                    reqModel.setOnlineMeetingConfLink(readString());
                    break;
                case 161:
                    reqModel.setSubject(readString());
                    break;
                case 191:
                    reqModel.setPriority(readInt());
                    break;
                case 163:
                    reqModel.setBody(readString());
                    break;
                default:
                    skipTag();
            }
        }
        // The request is saved once, after the element closes, to the account's local calendar
        // database.
        MeetingRequestDbManager.saveRequest(account.getLocalCalendarStore().getDatabase(), reqModel);
    }

    /**
     * Builds one Recurrence with calendar type 0. Only children with tag 168 are read; other
     * children are skipped. If several 168 elements appear, their values go into the same object,
     * and later values replace earlier ones.
     */
    private void parseRecurrence(MeetingRequest msg) throws IOException {
        Recurrence recurrence =  new Recurrence();
        recurrence.setCalendarType(0);
        while (nextTag(167) != END) {
            if (currentTag != 168) {
                skipTag();
                continue;
            }
            // Each child tag maps to one Recurrence setter. Unmapped tags are skipped, and tag 176
            // reaches the final else.
            while (nextTag(168) != END) {
            if (currentTag == 169)
                recurrence.setType(this.readInt());
            else if (currentTag == 170) {
                try {
                    // A bad until date is logged and left unset.
                    recurrence.setUntil(EasUtils.parseIsoDate(readString()));
                } catch (ParseException e) {
                    MLog.error("EasEmailSyncParser", "Parse error during RecurrenceUntil date parsing");
                    e.printStackTrace();
                }
            } else if (currentTag == 171)
                recurrence.setOccurrences(this.readInt());
            else if (currentTag == 173)
                recurrence.setDayOfWeek(this.readInt());
            else if (currentTag == 172)
                recurrence.setInterval(this.readInt());
            else if (currentTag == 174)
                recurrence.setDayOfMonth(this.readInt());
            else if (currentTag == 175)
                recurrence.setWeekOfMonth(this.readInt());
            else if (currentTag != 176)
                this.skipTag();
            else
                recurrence.setMonthOfYear(this.readInt());
            }
        }
        // The recurrence is attached even if no child was read; it then carries only calendar type
        // 0.
        msg.setRecurrence(recurrence);
    }

    /**
     * Builds one message from an add element: tag 13 gives the uid and tag 29 the content. The
     * message is appended even if neither tag appeared, in which case its uid stays null.
     */
    private void parseAdd(ArrayList<EasStore.EasMessage> emails) throws IOException, MessagingException {
        EasStore.EasMessage msg = new EasStore.EasMessage(null, folder);
        while (nextTag(7) != END) {
            switch (currentTag) {
                case 13:
                    msg.setUid(readString());
                    break;
                case 29:
                    parseMessage(msg, 29);
                    break;
                default:
                    skipTag();
            }
        }
        emails.add(msg);
    }

    /**
     * Works like parseAdd for the change elements of the responses section, ending at tag 10.
     */
    private void parseChange(ArrayList<EasStore.EasMessage> msg) throws IOException, MessagingException {
        EasStore.EasMessage mMessage = new EasStore.EasMessage(null, folder);
        while (nextTag(10) != END) {
            switch (currentTag) {
                case 13:
                    mMessage.setUid(readString());
                    break;
                case 29:
                    parseMessage(mMessage, 29);
                    break;
                default:
                    skipTag();
            }
        }
        msg.add(mMessage);
    }

    /**
     * Starts false and becomes true only when a tag 187 carries 1 or 2. For example, 2 gives true
     * and 0 gives false. If tag 187 repeats, the last value wins; if it is absent, the result is
     * false.
     */
    protected Boolean parseFlagged() throws IOException {
        Boolean val = false;
        while (nextTag(186) != END) {
            switch (currentTag) {
                case 187:
                    int flagStatus = readInt();
                    val = flagStatus == 2 || flagStatus == 1;
                    break;
                default:
                    skipTag();
            }
        }
        return val;
    }

    protected void parseBodyData(IMessage msg) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]);
        while (nextTag(1098) != END) {
            switch (currentTag) {
                // The cast requires msg to be an EasStore.EasMessage; any other IMessage type
                // throws ClassCastException.
                case 1100:
                    ((EasStore.EasMessage) msg).setSize(readInt());
                    break;
                case 1101:
                    String truncated = readString();
                    MLog.debug(MLog.getTag(this), "is truncated: " + truncated);
                    break;
                // A later data tag replaces an earlier stream. If no data tag appears, the body is
                // parsed from the empty stream created above.
                case 1099:
                    in = new ByteArrayInputStream((readString()).getBytes());
                    break;
                case 1094:
                    readString();
                    break;
                default:
                    skipTag();
            }
        }
        try {
            // A MessagingException from setBody is rewrapped as IOException.
            setBody(msg, in);
            in.close();
        } catch (MessagingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Overridable hook: this version parses the whole stream as the message body.
     */
    protected void setBody(IMessage msg, ByteArrayInputStream in) throws IOException, MessagingException {
        ((EasStore.EasMessage) msg).parseBody(in);
    }

    protected void parseBodyContainer(IMessage msg) throws IOException {
        // Capturing the opening tag (134 or 1102) lets one loop serve both container forms.
        final int endTag = currentTag;
        while (nextTag(endTag) != END) {
            switch (currentTag) {
                case 133:
                case 1103:
                    parseBodyFields(msg);
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parseBodyFields(IMessage msg) throws IOException {
        // the values are read but not used
        final int endTag = currentTag;
        while (nextTag(endTag) != END) {
            switch (currentTag) {
                case 135:
                case 1105:
                    readString();
                    break;
                case 136:
                case 1100:
                    readString();
                    break;
                case 144:
                case 1104:
                    readString();
                    break;
                default:
                    skipTag();
            }
        }
    }

    /**
     * Appends each tag 13 string until endTag closes; duplicate ids are kept.
     */
    void parseUidList(ArrayList<String> uids, int endTag) throws IOException {
        while (nextTag(endTag) != END) {
            switch (currentTag) {
                case 13:
                    // Save away the server id here
                    uids.add(readString());
                    break;
                default:
                    skipTag();
            }
        }
    }

    void parseServerChanges(ArrayList<EasEmailSyncParser$ServerChange> changes) throws IOException {
        // This local variable shadows the field, so the meeting organizer is not affected. A tag
        // 29 that comes before any tag 13 produces a change with a null id.
        String serverId = null;
        while (nextTag(8) != END) {
            switch (currentTag) {
                case 13:
                    serverId = readString();
                    break;
                case 29:
                    parseServerChange(changes, serverId);
                    break;
                default:
                    skipTag();
            }
        }
    }

    private void parseServerChange(ArrayList<EasEmailSyncParser$ServerChange> changes, String serverId) throws IOException {
        // Both values stay null unless their tags appear, so getMessages can tell a field that was
        // not sent from an explicit false.
        Boolean read = null;
        Boolean flagged = null;
        while (nextTag(29) != END) {
            switch (currentTag) {
                case 149:
                    read = readInt() == 1;
                    break;
                case 186:
                    flagged = parseFlagged();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        // One change is added per element, even when neither flag was present.
        changes.add(new EasEmailSyncParser$ServerChange(this, serverId, read, flagged));
    }

    @Override
    public void parseCommands() throws IOException, MessagingException {
        // Loop here through the remaining xml
        while (nextTag(22) != END) {
            // Tag 7 goes to parseAdd, tag 9 to the deletion list (closed by the same tag), and tag
            // 8 to flag-only changes.
            if (currentTag == 7) {
                parseAdd(messages);
            } else if (currentTag == 9) {
                parseUidList(deletedUids, currentTag);
            } else if (currentTag == 8) {
                parseServerChanges(serverChanges);
            } else {
                skipTag();
            }
        }
    }

    @Override
    public void parseResponses() throws IOException, MessagingException {
        // At tag 519 the response carries only a status: each 523 inside a 522 element is read
        // into status, and the last one wins. Otherwise the children of element 6 are parsed, with
        // 10 as full changes and 8 as flag-only changes.
        if (currentTag != 519) {
            while (nextTag(6) != END) {
                if (currentTag == 10) {
                    parseChange(messages);
                } else if (currentTag == 8) {
                    parseServerChanges(serverChanges);
                } else {
                    skipTag();
                }
            }
        } else {
            while (nextTag(519) != END) {
                while (nextTag(522) != END) {
                    if (currentTag == 523) {
                        status = readInt();
                    } else {
                        skipTag();
                    }
                }
            }
        }
    }

    @Override
    public void commit() {}

    public List<EasStore.EasMessage> getMessages() throws MessagingException {
        // Builds a new list on each call, ordered as full messages, then server changes, then
        // deletions. The field lists are not cleared, so a repeated call returns the same items
        // again.
        List<EasStore.EasMessage> messageList = new ArrayList<>();
        // First, handle additions
        messageList.addAll(messages);
        // Handle server changes
        for (EasEmailSyncParser$ServerChange change : serverChanges) {
            // Each change becomes an X_DELTA_ONLY message keyed by its server id. A false value
            // also sets the matching UNSET flag. For example, read=false with flagged=null gives
            // SEEN false plus X_SEEN_UNSET and no FLAGGED flag.
            EasStore.EasMessage email = new EasStore.EasMessage(change.serverId, folder);
            email.updateFlag(Flag.X_DELTA_ONLY, true);
            if (change.read != null) {
                email.applyFlag(Flag.SEEN, change.read, false);
                if (!change.read) {
                    email.applyFlag(Flag.X_SEEN_UNSET, true, false);
                }
            }
            if (change.flagged != null) {
                email.applyFlag(Flag.FLAGGED, change.flagged, false);
                if (!change.flagged) {
                    email.applyFlag(Flag.X_FLAGGED_UNSET, true, false);
                }
            }
            messageList.add(email);
        }
        // Handle deletions
        for (String uid : deletedUids) {
            // Each deleted id becomes a delta message with DELETED set.
            EasStore.EasMessage email = new EasStore.EasMessage(uid, folder);
            email.updateFlag(Flag.X_DELTA_ONLY, true);
            email.setFlag(Flag.DELETED, true);
            messageList.add(email);
        }

        for (EasStore.EasMessage easMessage : messageList) {
            // Logging only: an exception from these getters is printed and does not stop the list
            // from being returned.
            try {
                MLog.debug(MLog.getTag(this), "message size ----> " + easMessage.getSize());
                MLog.debug(MLog.getTag(this), "message calculateSize ----> " + easMessage.getTimestamp());
                MLog.debug(MLog.getTag(this), "message getMessageId ----> " + easMessage.getText());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return messageList;
    }

}
