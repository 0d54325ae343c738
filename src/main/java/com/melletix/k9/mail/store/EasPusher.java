/*
 * Keeps one background thread sending Exchange Ping requests for the pushed folders of five kinds:
 * mail, contacts, calendar, notes and tasks. start resolves each folder name through its store,
 * records each folder and its kind under the folder's server id, and starts the thread. run loops
 * over ping; for each server id in the answer it hands the folder to the receiver of that kind to
 * sync. stop clears the thread field, which the loop checks before each Ping and before each sync.
 * The folder maps are shared with the thread and are only touched under this object's lock.
 */
package com.melletix.k9.mail.store;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.store.exchange.EasCalendarStore;
import com.melletix.k9.mail.store.exchange.EasContactsStore;
import com.melletix.k9.mail.store.exchange.EasNotesStore;
import com.melletix.k9.mail.store.exchange.EasTasksStore;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ByteArrayEntity;

/**
 * Push for an Exchange account: one Ping at a time over every pushed folder of mail, contacts,
 * calendar, notes and tasks. When the server names folders with changes, each goes to the
 * receiver of its kind to be synced; then the next Ping is sent, until stop.
 */
public class EasPusher implements Pusher, Runnable {

    /**
     * Heartbeat written into each Ping, in seconds; the HTTP wait in ping adds a minute, so 480
     * gives (480 + 60) * 1000 = 540000 ms and the request outlives the heartbeat.
     */
    private static final int HEARTBEAT_SECONDS = 480;
    /**
     * Pause after a failed Ping before the next one; an interrupt from stop during this pause ends
     * the thread.
     */
    private static final long RETRY_MILLIS = 30000;

    private final EasStore store;
    private final AbstractStore[] stores;
    private final PushReceiver[] receivers;
    /**
     * Indexed by kind, in the same order as stores and receivers (0 mail to 4 tasks); ping writes
     * the entry for a folder's kind next to its id.
     */
    private final String[] classes = {"Email", "Contacts", "Calendar", "Notes", "Tasks"};
    private final Account account;
    /**
     * Both maps are keyed by the server id of a folder and always hold the same keys; start
     * rebuilds them and the push thread reads them, each under this object's lock.
     */
    private final Map<String, Folder> folders = new HashMap<String, Folder>();
    private final Map<String, Integer> kinds = new HashMap<String, Integer>();
    /**
     * The live push thread; run loops only while this field is the current thread, so setting it
     * to null or to a new thread tells the old one to finish.
     */
    private volatile Thread thread;

    public EasPusher(EasStore store, EasContactsStore contactsStore, EasCalendarStore calendarStore,
            EasNotesStore notesStore, EasTasksStore tasksStore, PushReceiver mailReceiver,
            PushReceiver contactsReceiver, PushReceiver calendarReceiver, PushReceiver notesReceiver,
            PushReceiver tasksReceiver, Account account) {
        this.store = store;
        // Slot 0 stays null because mail folders are taken from store itself in start.
        this.stores = new AbstractStore[] {null, contactsStore, calendarStore, notesStore, tasksStore};
        this.receivers = new PushReceiver[] {mailReceiver, contactsReceiver, calendarReceiver, notesReceiver, tasksReceiver};
        this.account = account;
    }

    @Override
    public synchronized void start(List<String> mailFolders, List<String> contactsFolders, List<String> calendarFolders,
            List<String> notesFolders, List<String> tasksFolders) {
        // An earlier thread may still be inside its Ping, but once the field no longer points at
        // it, it ends without syncing anything.
        stop();
        folders.clear();
        kinds.clear();
        List<List<String>> names = new ArrayList<List<String>>();
        names.add(mailFolders);
        names.add(contactsFolders);
        names.add(calendarFolders);
        names.add(notesFolders);
        names.add(tasksFolders);
        for (int kind = 0; kind < names.size(); kind++) {
            // A kind without a folder list or without a receiver is left out of the Ping entirely,
            // so syncFolder is never called on a null receiver.
            if (names.get(kind) == null || receivers[kind] == null) {
                continue;
            }
            for (String name : names.get(kind)) {
                // Folders that are not EasAbstractFolder, or that come from a missing store, are
                // dropped because the Ping needs their server id.
                Folder folder = kind == 0 ? store.getFolder(name) : stores[kind] == null ? null : stores[kind].getFolder(name);
                if (folder instanceof EasAbstractFolder) {
                    String id = ((EasAbstractFolder) folder).getServerName();
                    // If two kinds give the same server id, the later kind overwrites the earlier
                    // one in both maps.
                    folders.put(id, folder);
                    kinds.put(id, kind);
                    receivers[kind].notifyPushStatus(folder.getName(), true);
                }
            }
        }
        // With no folders no thread starts, and push stays off until the next start.
        if (!folders.isEmpty()) {
            thread = new Thread(this, "EasPusher " + account.getUuid());
            thread.start();
        }
    }

    @Override
    public synchronized void stop() {
        // The field is cleared before the interrupt so that, however the thread wakes, its loop
        // check already fails.
        Thread running = thread;
        thread = null;
        if (running != null) {
            running.interrupt();
        }
    }

    @Override
    public void run() {
        while (thread == Thread.currentThread()) {
            try {
                for (String id : ping()) {
                    Folder folder;
                    Integer kind;
                    synchronized (this) {
                        // The check is repeated under the lock because stop or start may have run
                        // while ping was waiting for the server.
                        if (thread != Thread.currentThread()) {
                            break;
                        }
                        folder = folders.get(id);
                        kind = kinds.get(id);
                    }
                    // Ids in the answer that were not sent in the request have no entry and are
                    // skipped.
                    if (folder != null && kind != null) {
                        receivers[kind].syncFolder(folder);
                    }
                }
            } catch (Exception e) {
                // A failure caused by stop (for example an interrupted connection) ends the thread
                // without reporting anything.
                if (thread != Thread.currentThread()) {
                    break;
                }
                MLog.error("mySecureMail", "Exchange push failed", e);
                // Only the first non-null receiver, in kind order, is told of the error; the break
                // stops after it.
                for (PushReceiver receiver : receivers) {
                    if (receiver != null) {
                        receiver.pushError("Exchange push failed: " + e.getMessage(), e);
                        break;
                    }
                }
                try {
                    Thread.sleep(RETRY_MILLIS);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
    }

    /** One Ping; returns the server ids of the folders with changes (none when it timed out). */
    private List<String> ping() throws Exception {
        Serializer s = new Serializer();
        s.start(837).data(840, Integer.toString(HEARTBEAT_SECONDS)).start(841);
        synchronized (this) {
            // Locked because start may be rebuilding kinds in another thread; every folder in the
            // map becomes one entry with its id and class.
            for (Map.Entry<String, Integer> folder : kinds.entrySet()) {
                s.start(842).data(843, folder.getKey()).data(844, classes[folder.getValue()]).end();
            }
        }
        s.end().end().done();
        InputStream in = store.connection.content(store.connection.sendHttpClientPost("Ping",
                new ByteArrayEntity(s.toByteArray()), (HEARTBEAT_SECONDS + 60) * 1000, false));
        PingParser parser;
        try {
            parser = new PingParser(in);
            parser.parse();
        } finally {
            if (in != null) {
                in.close();
            }
        }
        // A status of 1 or 2 returns the changed list, which may be empty; any higher status
        // becomes an IOException that run reports before retrying after RETRY_MILLIS.
        if (parser.getStatus() > 2) {
            throw new IOException("Ping status " + parser.getStatus());
        }
        return parser.changed;
    }

    /** Reads a Ping response: its status and the folders it names. */
    private static class PingParser extends Parser {
        final List<String> changed = new ArrayList<String>();

        PingParser(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public boolean parse() throws IOException {
            // The answer must open with the same root element as the request, or parsing fails.
            if (nextTag(0) != 837) {
                throw new EasParserException();
            }
            while (nextTag(837) != END) {
                if (tag == 839) {
                    handleStatus(getValueInt());
                } else if (tag == 841) {
                    // Only direct children with the folder tag are taken as ids; any other child
                    // is skipped with its content.
                    while (nextTag(841) != END) {
                        if (tag == 842) {
                            changed.add(getValue());
                        } else {
                            skipTag();
                        }
                    }
                } else {
                    skipTag();
                }
            }
            return !changed.isEmpty();
        }
    }
}
