/*
 * Sends single task inserts, changes and deletions to an Exchange ActiveSync server, and pulls
 * task changes back, for one tasks folder of an EasTasksStore. Each operation builds a WBXML Sync
 * request with Serializer and posts it through the owning store's sendHttpClientPost.
 * EasTasksSyncParser then reads the reply and reports a status and a new sync key. The folder's
 * sync key is the shared state: each request carries the current key, a status 1 reply replaces
 * it, and a status 3 reply reverts it. A provisioning demand calls tryProvision and, if that
 * succeeds, repeats the request once.
 */
package com.melletix.k9.mail.store.exchange;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.RetryAfterProvisioningException;
import com.melletix.k9.mail.exchange.tasks.EasTasksSyncParser;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TaskChangelogDbManager;
import com.melletix.k9.mail.store.exchange.database.TaskChangelogDbManager$TaskChangeType;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;

public class EasTasksStore$EasTasksFolder extends EasAbstractFolder {
    /**
     * Owning store; it supplies the protocol version, the HTTP transport, the provisioning and
     * auth checks, and connection reclaiming for every request this folder makes.
     */
    final EasTasksStore  tasksStore;

    /**
     * The account is taken from the owning store, so the base folder and the store refer to the
     * same account.
     */
    public EasTasksStore$EasTasksFolder(EasTasksStore tasksStore, String name, String id, int folderType) {
        super(tasksStore.getAccount(), name, id, folderType);
        this.tasksStore = tasksStore;
    }

    /**
     * Delegates to syncTask with update false, so the task is sent as a new item identified by its
     * local task id.
     */
    public void insertTask(Task task) {
        syncTask(task, false);
    }

    /**
     * Delegates to syncTask with update true, so the task is sent as a change to the server item
     * named by its uid; the task must already carry a uid.
     */
    public void updateTask(Task task) {
        syncTask(task, true);
    }

    /**
     * Sends one task as an insert (update false) or a change (update true). Nothing is thrown to
     * the caller. IO, messaging and unchecked failures, and a reply with status 3 (invalid sync
     * key), record the task in the changelog as INSERTED or UPDATED so the change is not lost.
     */
    public void syncTask(Task task, boolean update) {
        // Read once per call; the version decides below whether the data class element is written,
        // and it is passed on to the task's own serializer.
        double dProtocolVersion = tasksStore.getProtocolVersionDouble();
        // again and retries drive the provisioning retry: the loop runs once, and runs once more
        // only if the first pass ends in RetryAfterProvisioningException.
        boolean again = true;
        int retries = 0;

        while (again) {
            // A fresh Serializer on each pass, because a resend must rebuild the whole request
            // around whatever sync key is current at that moment.
            Serializer s = new Serializer(true, true);
            try {
                String syncKey = this.getSyncKey();
                // Opens the outer elements of a single-collection request; with the three starts
                // below this makes six, matched by the six end() calls further down, so any
                // element added here needs its own end().
                s.start(5)
                        .start(28).start(15);
                // Servers below protocol 12.1 get the data class element ("Tasks" from
                // getDataClass); at 12.1 and above it is left out.
                if (dProtocolVersion < 12.1) {
                    s.data(16, this.getDataClass());
                }
                s.data(11, syncKey)
                        .data(18, this.getServerName());
                s.start(22);

                // A change names the server item by uid; an insert names it by the local task id
                // written as a decimal string, e.g. task id 42 becomes "42".
                if (update) {
                    s.start(8);
                    s.data(13, task.getUid());
                } else {
                    s.start(7);
                    s.data(12, "" + task.getTaskId());
                }
                s.start(29);
                
                // The task writes its own fields inside the element opened just above, choosing
                // them by the protocol version.
                task.serializeToWBXML(s, dProtocolVersion);
                
                s.end().end()
                        .end().end().end().end().done();

                /*
                 * Send the request to the server
                 */
                HttpResponse resp = this.tasksStore.sendHttpClientPost("Sync", new ByteArrayEntity(s.toByteArray()), 40 * 1000);
                // The post above waits up to 40 seconds (40 * 1000 ms). The finally block hands
                // the response back to the store whether parsing succeeds or throws, so the
                // connection is reclaimed on every path out of this try.
                try {
                    int code = resp.getStatusLine().getStatusCode();
                    if (code == HttpStatus.SC_OK) {
                        HttpEntity en = resp.getEntity();
                        InputStream is = en.getContent();
                        if (is != null) {
                            // The parser is handed a one-element list holding this task; the
                            // delete and fetch paths construct it without a list.
                            ArrayList<Task> tasks = new ArrayList<Task>();
                            tasks.add(task);
                            EasTasksSyncParser p = new EasTasksSyncParser(is, this, mAccount, tasks);
                            p.parse();
                            int mStatus = p.getStatus();

                            // Status 140 inside a 200 reply is handled like an HTTP provisioning
                            // error: if tryProvision succeeds, the outer loop resends; otherwise a
                            // MessagingException follows, which the catch below turns into a
                            // changelog entry.
                            if (mStatus == 140) {
                                if (this.tasksStore.tryProvision()) {
                                    throw new RetryAfterProvisioningException("provisioning required:");
                                } else {
                                    throw new MessagingException("provisioning required:");
                                }
                            }

                            // On status 1, a non-null new key replaces the folder's sync key and
                            // starts a tasks synchronize run with a listener that overrides
                            // nothing; a null key leaves the key alone, but the database steps
                            // below still run. Any status other than 1, 3 or 140 changes neither
                            // the key nor the database and ends the loop without an error.
                            if (mStatus == 1) {
                                String newKey = p.getNewSyncKey();
                                if (newKey != null) {
                                    this.setSyncKey(newKey);
                                    // the new sync key is kept as the push state of the local folder
                                    mAccount.getLocalTasksStore().getLocalFolder(
                                            displayName).setPushState(newKey);
                                    
                                    ActionsListener listener = new ActionsListener() {
                                    };
                                    K9.app.getTasksController(mAccount).synchronize(listener);
                                }

                                // Only an insert saves the task to the local database here; both
                                // kinds then clear the task's pending changelog entries, since the
                                // server has accepted the change.
                                if (!update) {
                                    TasksDbManager.saveTask(mAccount.getLocalTasksStore().getDatabase(),
                                            mAccount, task, false);
                                }
                                TaskChangelogDbManager.deleteChangesForTask(
                                        mAccount.getLocalTasksStore().getDatabase(), task.getTaskId());
                            } else if (mStatus == 3) {
                                // revertSyncKey restores the earlier key before the task is
                                // queued, so the next request does not carry the key this reply
                                // refused.
                                this.revertSyncKey();
                                TaskChangelogDbManager.recordChange(
                                        mAccount.getLocalTasksStore().getDatabase(),
                                        task.getTaskId(), task.getUid(),
                                        update ? TaskChangelogDbManager$TaskChangeType.UPDATED
                                                : TaskChangelogDbManager$TaskChangeType.INSERTED);
                            }
                        } else {
                            // A 200 reply without a body counts as a failure, so the
                            // MessagingException catch below queues the task.
                            throw new MessagingException("Empty input stream in sync command response");
                        }
                    } else {
                        // For any non-200 code the task is queued first. The code is then sorted
                        // into a provisioning, an authentication or an unknown failure, and each
                        // one leaves this block as an exception.
                        TaskChangelogDbManager.recordChange(
                                mAccount.getLocalTasksStore().getDatabase(),
                                task.getTaskId(), task.getUid(),
                                update ? TaskChangelogDbManager$TaskChangeType.UPDATED
                                        : TaskChangelogDbManager$TaskChangeType.INSERTED);

                        if (this.tasksStore.isProvisionError(code)) {
                            if (this.tasksStore.tryProvision()) {
                                throw new RetryAfterProvisioningException("provisioning required:");
                            } else {
                                throw new MessagingException("provisioning required:");
                            }
                        } else if (this.tasksStore.isAuthError(code)) {
                            throw new MessagingException("Authentication error received while downloading messages");
                        } else {
                            throw new MessagingException("Unknown error received while downloading messages");

                        }
                    }
                } catch (Parser.EasNeedsProvisioningException e) {
                    // The parser can demand provisioning by itself; that demand gets the same
                    // treatment as status 140.
                    if (this.tasksStore.tryProvision()) {
                        throw new RetryAfterProvisioningException("provisioning required:");
                    } else {
                        throw new MessagingException("provisioning required:");
                    }
                } finally {
                    this.tasksStore.reclaimConnection(resp);
                }
                // Reached only when nothing was thrown, so a completed reply of any status ends
                // the loop.
                again = false;
            } catch (RetryAfterProvisioningException e) {
                // Allows one resend: the first provisioning retry takes retries from 0 to 1 and
                // loops again, and a second one stops the loop with retries reset to 0; this
                // branch writes no changelog entry.
                if (retries < 1) {
                    again = true;
                    retries++;
                } else {
                    again = false;
                    retries = 0;
                }
            } catch (IOException e) {
                // A failure while writing the changelog entry is swallowed, so the caller sees no
                // exception even when the change could not be queued.
                try {
                    TaskChangelogDbManager.recordChange(
                            mAccount.getLocalTasksStore().getDatabase(),
                            task.getTaskId(), task.getUid(),
                            update ? TaskChangelogDbManager$TaskChangeType.UPDATED
                                    : TaskChangelogDbManager$TaskChangeType.INSERTED);
                } catch (Exception ex) {
                }
                e.printStackTrace();
                again = false;
                retries = 0;
            } catch (MessagingException e) {
                try {
                    TaskChangelogDbManager.recordChange(
                            mAccount.getLocalTasksStore().getDatabase(),
                            task.getTaskId(), task.getUid(),
                            update ? TaskChangelogDbManager$TaskChangeType.UPDATED
                                    : TaskChangelogDbManager$TaskChangeType.INSERTED);
                } catch (Exception ex) {
                }
                e.printStackTrace();
                again = false;
                retries = 0;
            } catch (Exception e) {
                // Any other exception, unchecked ones included, queues the task the same way but
                // is not printed.
                try {
                    TaskChangelogDbManager.recordChange(
                            mAccount.getLocalTasksStore().getDatabase(),
                            task.getTaskId(), task.getUid(),
                            update ? TaskChangelogDbManager$TaskChangeType.UPDATED
                                    : TaskChangelogDbManager$TaskChangeType.INSERTED);
                } catch (Exception ex) {
                }
                again = false;
                retries = 0;
            }
        }
    }

    /**
     * Ignores both arguments and returns the folder's current push state, which fetchTasks sets to
     * each new sync key it receives.
     */
    @Override
    public String getNewPushState(String oldPushState, IMessage message) {
        /*
         * The push state *is* the sync key.
         */
        return this.getPushState();
    }

    /**
     * Sends a delete for the server item named by the task's uid. It uses the same request frame,
     * status checks and single provisioning resend as syncTask, with a 30-second timeout. Failures
     * are only printed: nothing goes to the changelog, unchecked exceptions reach the caller, and
     * status 3 only reverts the sync key.
     */
    public void deleteTask(Task task) {
        double dProtocolVersion = tasksStore.getProtocolVersionDouble();
        boolean again = true;
        int retries = 0;

        while (again) {
            Serializer s = new Serializer(true, true);
            try {
                String syncKey = this.getSyncKey();
                s.start(5)
                        .start(28).start(15);
                if (dProtocolVersion < 12.1) {
                    s.data(16, this.getDataClass());
                }
                // Five start calls in all (three above, two in this chain) are matched by the five
                // end() calls in the same chain.
                s.data(11, syncKey)
                        .data(18, this.getServerName())
                        .start(22).start(9)
                        .data(13, task.getUid())
                        .end().end()
                        .end().end().end().done();

                /*
                 * Send the request to the server
                 */

                HttpResponse resp = this.tasksStore.sendHttpClientPost("Sync", new ByteArrayEntity(s.toByteArray()), 30 * 1000);
                try {
                    int code = resp.getStatusLine().getStatusCode();
                    if (code == HttpStatus.SC_OK) {
                        HttpEntity en = resp.getEntity();
                        InputStream is = en.getContent();
                        if (is != null) {
                            // The parser is built without a task list here.
                            EasTasksSyncParser p = new EasTasksSyncParser(is, this, mAccount);
                            p.parse();
                            int mStatus = p.getStatus();

                            if (mStatus == 140) {
                                if (this.tasksStore.tryProvision()) {
                                    throw new RetryAfterProvisioningException("provisioning required:");
                                } else {
                                    throw new MessagingException("provisioning required:");
                                }
                            }

                            // Status 1 updates only the key and the local folder's push state; no
                            // synchronize run is started and the local database is not touched.
                            if (mStatus == 1) {
                                String newKey = p.getNewSyncKey();
                                if (newKey != null) {
                                    this.setSyncKey(newKey);
                                    // the new sync key is kept as the push state of the local folder
                                    mAccount.getLocalTasksStore().getLocalFolder(
                                            displayName).setPushState(newKey);
                                }
                            } else if (mStatus == 3) {
                                this.revertSyncKey();
                            }
                        } else {
                            throw new MessagingException("Empty input stream in sync command response");
                        }
                    } else {
                        if (this.tasksStore.isProvisionError(code)) {
                            if (this.tasksStore.tryProvision()) {
                                throw new RetryAfterProvisioningException("provisioning required:");
                            } else {
                                throw new MessagingException("provisioning required:");
                            }
                        } else if (this.tasksStore.isAuthError(code)) {
                            throw new MessagingException("Authentication error received while downloading messages");
                        } else {
                            throw new MessagingException("Unknown error received while downloading messages");
                        }
                    }
                } catch (Parser.EasNeedsProvisioningException e) {
                    if (this.tasksStore.tryProvision()) {
                        throw new RetryAfterProvisioningException("provisioning required:");
                    } else {
                        throw new MessagingException("provisioning required:");
                    }
                } finally {
                    this.tasksStore.reclaimConnection(resp);
                }
                again = false;
            } catch (RetryAfterProvisioningException e) {
                // Same one-resend rule as syncTask; a second RetryAfterProvisioningException ends
                // the loop without any output.
                if (retries < 1) {
                    again = true;
                    retries++;
                } else {
                    again = false;
                }
            } catch (IOException e) {
                e.printStackTrace();
                again = false;
            } catch (MessagingException e) {
                e.printStackTrace();
                again = false;
            }
        }
    }

    
    /**
     * Names the data class written into requests for servers below protocol 12.1.
     */
    public String getDataClass() {
        return "Tasks";
    }
    
    /**
     * Pulls task changes from the server and returns the tasks reported as added. As each reply
     * arrives, changed tasks are saved and deleted uids are removed from the local database;
     * neither is returned. The inner loop posts again while parse() returns true, each round
     * carrying the key stored by the previous reply. The outer loop restarts the exchange once
     * after a provisioning retry and keeps what was already collected. IOException and
     * MessagingException reach the caller.
     */
    public List<Task> fetchTasks() throws IOException, MessagingException {
        List<Task> tasks = new ArrayList<Task>();
        ArrayList<Task> changedAndNewTasks = new ArrayList<Task>();
        ArrayList<String> deleted_uids = new ArrayList<String>();
        // One restart after provisioning: the first RetryAfterProvisioningException takes
        // loopCount from 0 to 1 and sets loop true; a second one leaves loop false, and the tasks
        // gathered so far are returned.
        boolean loop = true;
        int loopCount = 0;

        while (loop) {
            loop = false;
            try {
                boolean params = true;
                double dProtocolVersion = tasksStore.getProtocolVersionDouble();
    
                while (params) {
                    params = false;
    
                    Serializer s = new Serializer(true, true);
                    String key = this.getSyncKey();
                    s.start(5)
                            .start(28).start(15);
                    if (dProtocolVersion < 12.1) {
                        s.data(16, this.getDataClass());
                    }
                    s.data(11, key)
                            .data(18, this.getServerName());
                    int timeout;
                    // A key other than "0" marks a follow-up sync. That request adds the two tags
                    // written by s.tag, the account's window size as text (a setting of 25 is sent
                    // as "25"), and an options block. Key "0" sends only the options block, and
                    // only at protocol 12.0 and above.
                    if (!key.equals("0")) {
                        s.tag(30);
                        s.tag(19);
                        s.data(21, Integer.toString(mAccount.getExchangeSyncWindowSize()));
    
                        s.start(23);
                        // At 12.0 and above the options carry "0" plus a nested block holding "1";
                        // below 12.0 they carry "2" and "7".
                        if (this.tasksStore.getProtocolVersionDouble() >= 12.0) {
                            s.data(34, "0");
                            s.start(1093);
                            s.data(1094, "1");
                            s.end();
                        } else {
                            s.data(34, "2");
                            s.data(35, "7");
                        }
                        s.end();
                        timeout = 30 * 1000;
                    } else {
                        if (dProtocolVersion >= 12.0) {
                            s.start(23);
                            s.data(34, "0");
                            s.start(1093);
                            s.data(1094, "1");
                            s.end();
                            s.end();
                        }
                        // the initial sync gets a longer timeout
                        timeout = 120 * 1000;
                    }
                    // These three end() calls close the collection and the two outer elements
                    // opened before the key; each options block above closes itself.
                    s.end()
                            .end().end().done();
    
                    /*
                     * Send the request to the server
                     */
                    HttpResponse resp = this.tasksStore.sendHttpClientPost("Sync", new ByteArrayEntity(s.toByteArray()), timeout);
                    try {
                        int code = resp.getStatusLine().getStatusCode();
                        if (code == HttpStatus.SC_OK) {
                            HttpEntity en = resp.getEntity();
                            InputStream is = en.getContent();
                            if (is != null) {
                                EasTasksSyncParser p = new EasTasksSyncParser(is, this, mAccount);
                                // A true result from parse() makes the inner loop post again,
                                // using the key stored below.
                                params = p.parse();
    
                                int mStatus = p.getStatus();
    
                                if (mStatus == 140) {
                                    if (this.tasksStore.tryProvision()) {
                                        throw new RetryAfterProvisioningException("provisioning required:");
                                    } else {
                                        throw new MessagingException("provisioning required:");
                                    }
                                }
    
                                if (mStatus == 1) {
                                    String newKey = p.getNewSyncKey();
                                    if (newKey != null) {
                                        this.setSyncKey(newKey);
                                        // the new sync key is kept as the push state
                                        this.setPushState(newKey);
                                    }
                                    // Added tasks go only into the returned list, while changed
                                    // tasks and deleted uids are written to the local tasks
                                    // database straight away.
                                    tasks.addAll( p.getAddedTasks() );
    
                                    changedAndNewTasks.addAll( p.getChangedTasks() );
                                    LockableDatabase database = mAccount.getLocalTasksStore().getDatabase();
                                    TasksDbManager.saveTasks(database, mAccount, changedAndNewTasks, false);
                                    deleted_uids.addAll( p.getUids() );
                                    TasksDbManager.deleteTasksByUid(database, mAccount, deleted_uids, false);
    
                                    int taskCount = tasks.size();
                                    MLog.debug(MLog.getTag(this), "Count od new Tasks: " + taskCount);
                                } else if (mStatus == 3) {
                                    // Status 3 only reverts the key; params still holds what
                                    // parse() returned, so the loop may post again with the
                                    // restored key.
                                    this.revertSyncKey();
                                }
                            } else {
                                throw new MessagingException("Empty input stream in sync command response");
                            }
                        } else {
                            if (this.tasksStore.isProvisionError(code)) {
                                if (this.tasksStore.tryProvision()) {
                                    throw new RetryAfterProvisioningException("provisioning required:");
                                } else {
                                    throw new MessagingException("provisioning required:");
                                }
                            } else if (this.tasksStore.isAuthError(code)) {
                                throw new MessagingException("Authentication error received while downloading messages");
                            } else {
                                throw new MessagingException("Unknown error received while downloading messages");
                            }
                        }
                    } catch (Parser.EasNeedsProvisioningException e) {
                        if (this.tasksStore.tryProvision()) {
                            throw new RetryAfterProvisioningException("provisioning required:");
                        } else {
                            throw new MessagingException("provisioning required:");
                        }
                    } finally {
                        this.tasksStore.reclaimConnection(resp);
                    }
                }  // end while(params)
            } catch (RetryAfterProvisioningException e) {
                if (loopCount < 1) {
                    loop = true;
                    loopCount++;
                } // else we've tried already for this job!
            }
        }  // end while(loop)
        // Holds the tasks added in every round, across a provisioning restart too: 3 from one
        // round and 2 from the next give a list of 5.
        return tasks;
    }
    
    @Override
    public int getMessagesCountByFlag(Flag flag, boolean value) {
        return -1;
    }

    @Override
    public boolean create(Folder.FolderType type) throws MessagingException {
        return true;
    }

    /**
     * The message operations inherited from the base folder do nothing here; task data moves
     * through syncTask, deleteTask and fetchTasks instead.
     */
    @Override
    public void fetch(IMessage[] messages, FetchProfile fp, MessageRetrievalListener listener) throws MessagingException {
    }

    @Override
    public void appendMessages(IMessage[] messages) throws MessagingException {
    }

    @Override
    public void setFlags(IMessage[] messages, Flag[] flags, boolean newState) throws MessagingException {
    }

    /**
     * getMode returns null, and the message lookups below return null or 0, so callers get no mode
     * or messages from this folder.
     */
    @Override
    public Folder.OpenMode getMode() {
        return null;
    }

    @Override
    public int getMessageCount() throws MessagingException {
        return 0;
    }

    @Override
    public Flag[] getPermanentFlags() {
        return null;
    }

    @Override
    public int getUnreadMessageCount() throws MessagingException {
        return 0;
    }

    @Override
    public int getFlaggedMessageCount() throws MessagingException {
        return 0;
    }

    @Override
    public IMessage getMessage(String uid) throws MessagingException {
        return null;
    }

    @Override
    public IMessage[] getMessages(MessageRetrievalListener listener) throws MessagingException {
        return null;
    }

    @Override
    public IMessage[] getMessages(String[] uids, MessageRetrievalListener listener) throws MessagingException {
        return null;
    }

    @Override
    public String getUidFromMessageId(IMessage message) throws MessagingException {
        return null;
    }

    @Override
    public void setFlags(Flag[] flags, boolean newState) throws MessagingException {
    }

    /**
     * Reports false even for a folder built from the server's folder list.
     */
    @Override
    public boolean exists() throws MessagingException {
        return false;
    }

    @Override
    public void close() {
        // A folder locked against closing stays open; otherwise close only clears the open flag.
        if (!this.isLockedAgainstClosing.get()) {
            this.open = false;
            return;
        }
        return;
    }

    @Override
    public void delete(boolean recurse) throws MessagingException {
    }

}
