/*
 * Parses a server sync stream for a notes folder into three result lists: notes the server
 * changed, uids it removed and notes it added. Each new note is tagged with the folder's server
 * name. parseCommands and parseResponses walk the top-level children and hand each one to a loop
 * that reads until that element ends. parseNoteFields, parseBody and parseCategories fill one
 * Note's fields. In the response pass, add results copy server uids onto matching entries of the
 * notes list given to the second constructor, and callers read the result lists through the
 * getters once parsing is done.
 */
package com.melletix.k9.mail.exchange.notes;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.EasNotesStore;
import com.melletix.k9.mail.store.exchange.EasNotesStore.EasNotesFolder;
import com.melletix.k9.mail.store.exchange.adapter.AbstractSyncParser;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.database.NotesDbManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

public class EasNotesSyncParser extends AbstractSyncParser {

    /**
     * Notes waiting for server uids from applyAddResult; this list stays empty unless the
     * four-argument constructor replaces it.
     */
    private ArrayList<Note> notes = new ArrayList<Note>();
    /**
     * The getters return these lists themselves, not copies, so callers see and can change the
     * parser's own data.
     */
    private ArrayList<Note> changedNotes = new ArrayList<Note>();
    private ArrayList<String> removedUids = new ArrayList<String>();
    private ArrayList<Note> addedNotes = new ArrayList<Note>();

    /**
     * Initialize new EasNotesSyncParser object.
     * @param stream stream to process
     * @param folder folder on which items must be assigned
     * @param acct account to which parser is associated
     * @throws IOException
     */
    public EasNotesSyncParser(InputStream stream, EasNotesStore.EasNotesFolder folder,
                              Account acct) throws IOException {
        super(stream, folder, acct);
    }
    public EasNotesSyncParser(InputStream stream, EasNotesStore.EasNotesFolder folder,
                              Account acct, ArrayList<Note> notes) throws IOException {
        super(stream, folder, acct);
        // Only the list reference is kept, so uids set later appear on the caller's own Note
        // objects.
        this.notes = notes;
    }


    // Each tag loop runs until nextTag() returns 3, the end of the enclosing element.
    @Override
    public void parseCommands() throws IOException, MessagingException {
        while (nextTag(22) != END) {
            if (tag == 7) {
                parseChangedNote();
            } else if (tag == 9 || tag == 33) {
                // Both tags feed removedUids; the tag is passed on so the inner loop stops at the
                // end of the element that opened it.
                parseRemovedUids(tag);
            } else if (tag == 8) {
                parseAddedNote();
            } else
                skipTag();
        }
    }

    /**
     * Unlike parseChangedNote, this checks a status child. Any value other than 1 is recorded
     * through setStatus and the method returns at once, so that note is never added.
     */
    private void parseAddedNote() throws IOException {
        Note addedNote = new Note();
        addedNote.setFolderId(folder.getServerName());
        while (nextTag(8) != END) {
            if (this.tag == 13) {
                addedNote.setUid(getValue());
            } else if(this.tag == 14) {
                int status = getValueInt();
                if (status != 1) {
                    setStatus(status);
                    MLog.error("EasNotesSyncParser", "Note change status: " + status);
                    return;
                }
            }
            else if (this.tag == 29) {
                parseNoteFields(addedNote);
            } else {
                skipTag();
            }
        }
        addedNotes.add(addedNote);
    }

    /**
     * Appends the value of each tag 13 child in order, without checking for duplicates; any other
     * child is skipped.
     */
    private void parseRemovedUids(int tag) throws IOException {
        while (nextTag(tag) != END) {
            switch (this.tag) {
                case 13:
                    String removedUid = getValue();
                    removedUids.add(removedUid);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    @Override
    public void parseResponses() throws IOException, MessagingException {
        // Here tag 7 is read as an add result, while parseCommands() reads the same tag as a changed note.
        while (nextTag(6) != END) {
            if (tag == 7) {
                applyAddResult();
            } else if (tag == 9) {
                parseRemovedUids(9);
            } else if (tag == 8) {
                parseAddedNote();
            } else
                skipTag();
        }
    }

    /**
     * Collects the server uid from tag 13 and the local note id from tag 12. Only when both were
     * seen does it give the uid to the first note whose id matches. Example: children 12 = "42"
     * and 13 = "A1" set uid "A1" on the note with id 42; if no note has that id, nothing changes.
     */
    private void applyAddResult() throws IOException, MessagingException {
        String newUid = null;
        String newNoteId = null;
        while (nextTag(7) != END) {
            if (this.tag == 13) {
                newUid = getValue();
            } else if(this.tag == 14) {
                int status = getValueInt();
                // A failed status returns before matching, so no note receives a uid from this
                // result.
                if (status != 1) {
                    setStatus(status);
                    MLog.error("EasNotesSyncParser", "Note adding status: " + status);
                    return;
                }
            } else if (this.tag == 12) {
                newNoteId = getValue();
            }
            else {
                skipTag();
            }
        }
        if (newNoteId != null && newUid != null) {
            for(Note note : notes){
                // Long.parseLong throws NumberFormatException if the id text is not a decimal
                // number.
                if (note.getNoteId() == Long.parseLong(newNoteId)) {
                    note.setUid(newUid);
                    break;
                }
            }
        }
    }

    @Override
    public void commit() throws IOException {
        //nothing to do
    }

    @Override
    public void wipe() {
        // Deletes every note from the account's local notes database; an unavailable-storage error
        // is only printed.
        try {
            NotesDbManager.deleteAllNotes(account.getLocalNotesStore().getDatabase());
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parse a changed note. This method is called by parseCommands()
     * @throws java.io.IOException
     */
    private void parseChangedNote() throws IOException {
        // No status child is checked here, so each changed element yields a note, even one without
        // a uid.
        Note changedNote = new Note();
        changedNote.setFolderId(folder.getServerName());
        while (nextTag(7) != END) {
            if (tag == 13) {
                changedNote.setUid(getValue());
            } else if (tag == 29) {
                parseNoteFields(changedNote);
            } else {
                skipTag();
            }
        }
        changedNotes.add(changedNote);
    }

    /**
     * Reads children until the end of tag 29. A child seen twice overwrites the earlier value,
     * except categories, which add up.
     */
    private void parseNoteFields(Note note) throws IOException {
        while (nextTag(29) != END) {
            if (tag == 1098) {
                parseBody(note);
            }  else if (tag == 1477) {
                note.setSubject(getValue());
            } else if (tag == 1479) {
                try {
                    // A date that fails to parse is logged and left unset; the remaining fields
                    // are still read.
                    note.setLastModifiedDate(EasUtils.parseCompactDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasNotesSyncParser", "Parse error during LastModifiedTime date parsing");
                    e.printStackTrace();
                }
            } else if (tag == 1478) {
                note.setMessageClass(getValue());
            } else if(tag == 1480) {
                parseCategories(note);
            } else {
                skipTag();
            }
        }
    }

    protected void parseBody(Note email) throws IOException {
        // These defaults are kept when the element lacks a data or type child: an empty body and
        // type "1".
        String bodyContent = "";
        String type = "1";
        while (nextTag(1098) != END) {
            switch (tag) {
                case 1094:
                    type = getValue();
                    break;
                case 1099:
                    bodyContent = getValue();
                    break;
                case 1100:
                    //nothing, we don't need it
                    getValueInt();
                    break;
                case 1101:
                    String val = getValue();
                    // The truncation flag is only logged; the body is stored as received either
                    // way.
                    MLog.debug(MLog.getTag(this), "is truncated: " + val);
                    break;
                default:
                    skipTag();
            }
        }

        email.setBody(bodyContent);
        email.setBodyType(type);
    }

    /**
     * Each tag 1481 (the Notes Category) value becomes a new Category, appended to the note's
     * existing category list.
     */
    private void parseCategories(Note note) throws IOException {
        while (nextTag(1480) != END) {
            if (tag == 1481) {
                Category category = new Category();
                category.setName(getValue());
                note.getNoteCategories().add(category);
            } else {
                skipTag();
            }
        }
    }

    public ArrayList<Note> getChangedNotes() {
        return changedNotes;
    }

    public ArrayList<String> getRemovedUids() {
        return removedUids;
    }

    public ArrayList<Note> getAddedNotes() {
        return addedNotes;
    }
}
