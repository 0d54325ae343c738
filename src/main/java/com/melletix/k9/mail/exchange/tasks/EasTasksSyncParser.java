/*
 * Reads a WBXML tasks sync reply tag by tag and turns its elements into Task objects.
 * parseCommands sorts the server's commands into added tasks, changed tasks and a list of server
 * ids. parseResponses reads the replies to the client's own changes and gives locally created
 * tasks their server ids by matching client ids. Each nested reader loops on nextTag with its own
 * element's code until that element ends, passing through parseTaskProperties, parseRecurrence,
 * parseBody and parseCategories. Callers read the collected lists through the getters once parsing
 * is done.
 */
package com.melletix.k9.mail.exchange.tasks;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.EasTasksStore$EasTasksFolder;
import com.melletix.k9.mail.store.exchange.adapter.AbstractSyncParser;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

public class EasTasksSyncParser extends AbstractSyncParser {

    /**
     * Locally created tasks to match against add responses; the first constructor leaves this
     * empty, so add responses then match nothing.
     */
    private ArrayList<Task> tasks = new ArrayList<>();
    private ArrayList<Task> addedTasks = new ArrayList<>();
    /**
     * Server ids from both tag 9 and tag 33 elements collect here with nothing to tell them apart.
     */
    private ArrayList<String> uids = new ArrayList<>();
    private ArrayList<Task> changedTasks = new ArrayList<>();

    public EasTasksSyncParser(InputStream in, EasTasksStore$EasTasksFolder EasTasksFolder, Account account) throws IOException {
        super(in, EasTasksFolder, account);
    }

    public EasTasksSyncParser(InputStream in, EasTasksStore$EasTasksFolder EasTasksFolder, Account account, ArrayList<Task> tasks) throws IOException {
        super(in, EasTasksFolder, account);
        this.tasks = tasks;
    }

    // Tags are numeric WBXML codes; nextTag returns 3 at the end of the current element
    @Override
    public void parseCommands() throws IOException, MessagingException {
        // The loop runs until the element with code 22 closes; any child tag not listed is skipped
        // whole, so unknown content does not break parsing.
        while (nextTag(22) != END) {
            if (this.tag == 7) {
                parseAddedTask();
            } else if (this.tag == 9 || this.tag == 33) {

                // The current tag is passed on so that parseUids stops at the end of this same
                // element.
                parseUids(this.tag);

            } else if (this.tag == 8) {
                parseChangedTask();
            } else {
                skipTag();
            }
        }
    }


    /**
     * Builds a Task from a changed-task element; a status other than 1 returns early, so that task
     * is never added to changedTasks.
     */
    private void parseChangedTask() throws IOException {
        Task task = new Task();
        task.setFolderId(folder.getServerName());
        while (nextTag(8) != END) {
            if (this.tag == 13) {
                task.setUid(getValue());

            } else if (this.tag == 14) {
                int status = getValueInt();
                if (status != 1) {
                    handleStatus(status);
                    MLog.error("EasTasksSyncParser", "Task change status: " + status);
                    return;
                }

            } else if (this.tag == 29) {
                parseTaskProperties(task);
            } else {
                skipTag();
            }
        }
        // Added even if no uid or properties were read, as long as no failing status appeared.
        changedTasks.add(task);
    }

    /**
     * The parameter is the enclosing element's own tag code and serves only as the end marker;
     * each tag 13 value is appended in document order.
     */
    private void parseUids(int status) throws IOException {
        while (nextTag(status) != END) {
            switch (this.tag) {
                case 13:
                    String serverId = getValue();
                    uids.add(serverId);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    @Override
    public void parseResponses() throws IOException, MessagingException {
        // Here tag 7 is read as an add response that maps a client id to a server id, not as a new
        // task as in parseCommands().
        while (nextTag(6) != END) {
            if (this.tag == 7) {
                parseAddResponse();
            } else if (this.tag == 9) {
                parseUids(9);
            } else if (this.tag == 8) {
                parseChangedTask();
            } else {
                skipTag();
            }
        }
    }

    /**
     * Collects a server id and a client id from one add response and stores the server id as the
     * uid of the matching local task.
     */
    private void parseAddResponse() throws IOException, MessagingException {
        String serverId = null;
        String clientId = null;
        while (nextTag(7) != END) {
            if (this.tag == 13) {
                serverId = getValue();
            } else if (this.tag == 14) {
                int status = getValueInt();
                // A failing status returns before any task is matched, so that task keeps its old
                // uid.
                if (status != 1) {
                    handleStatus(status);
                    MLog.error("EasTasksSyncParser", "Task adding status: " + status);
                    return;
                }
            } else if (this.tag == 12) {
                clientId = getValue();
            } else {
                skipTag();
            }
        }
        // Both ids must be present, whatever order they arrived in. Example: client id "42" and
        // server id "5:3" set uid "5:3" on the task whose id is 42.
        if (clientId != null && serverId != null) {
            for (Task task : tasks) {
                // The client id is expected to be the decimal text of a task id; only the first
                // matching task is updated.
                if (task.getTaskId() == Long.parseLong(clientId)) {
                    task.setUid(serverId);
                    break;
                }
            }
        }
    }

    /**
     * Empty in this class, so nothing parsed here is saved by commit.
     */
    @Override
    public void commit() throws IOException {
    }

    /**
     * Clears the task table of the account's local database; if storage is unavailable, the error
     * is printed and otherwise swallowed.
     */
    @Override
    public void wipe() {
        try {
            TasksDbManager.clearTasks(account.getLocalStore().getDatabase());
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same shape as parseChangedTask but with no status check, and the result goes to addedTasks.
     */
    private void parseAddedTask() throws IOException {
        Task task = new Task();
        task.setFolderId(folder.getServerName());
        while (nextTag(7) != END) {
            if (this.tag == 13) {
                task.setUid(getValue());

            } else if (this.tag == 29) {
                parseTaskProperties(task);
            } else {
                skipTag();
            }
        }
        addedTasks.add(task);
    }

    /**
     * Fills the task from one properties element; each date that fails to parse is logged and left
     * unset while parsing goes on.
     */
    private void parseTaskProperties(Task task) throws IOException {
        while (nextTag(29) != END) {
            // Tags 1098 and 581 both set the body, so whichever comes later wins.
            if (this.tag == 1098) {
                parseBody(task);

            } else if (this.tag == 581) {
                task.setBody(getValue());

            } else if (this.tag == 584) {
                parseCategories(task);

            } else if (this.tag == 586) {
                task.setComplete(getValueInt() == 1);

            } else if (this.tag == 587) {
                try {
                    task.setDateCompleted(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasTasksSyncParser", "Parse error during task DateCompleted date parsing");
                    e.printStackTrace();
                }

            } else if (this.tag == 588) {
                try {
                    task.setDueDate(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasTasksSyncParser", "Parse error during task DueDate date parsing");
                    e.printStackTrace();
                }

            } else if (this.tag == 589) {
                try {
                    task.setUtcDueDate(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasTasksSyncParser", "Parse error during task UtcDueDate date parsing");
                    e.printStackTrace();
                }
            } else if (this.tag == 590) {
                // Importance and sensitivity are stored as raw integers with no range check.
                task.setImportance(getValueInt());

            } else if (this.tag == 591) {
                parseRecurrence(task);

            } else if (this.tag == 603) {
                task.setReminderSet(getValueInt() == 1);

            } else if (this.tag == 604) {
                try {
                    task.setReminderTime(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasTasksSyncParser", "Parse error during task ReminderTime date parsing");
                    e.printStackTrace();
                }

            } else if (this.tag == 605) {
                task.setSensitivity(getValueInt());

            } else if (this.tag == 606) {
                try {
                    task.setStartDate(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasTasksSyncParser", "Parse error during task StartDate date parsing");
                    e.printStackTrace();
                }

            } else if (this.tag == 607) {
                try {
                    task.setUtcStartDate(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasTasksSyncParser", "Parse error during task UtcStartDate date parsing");
                    e.printStackTrace();
                }

            } else if (this.tag == 608) {
                task.setSubject(getValue());

            } else {
                skipTag();
            }
        }
    }

    /**
     * A Recurrence is attached even when the element has no known children, leaving its fields at
     * their defaults.
     */
    private void parseRecurrence(Task task) throws IOException {
        Recurrence recurrence = new Recurrence();
        while (nextTag(591) != END) {
            if (this.tag == 597) {
                recurrence.setDayOfMonth(getValueInt());

            } else if (this.tag == 598) {
                recurrence.setDayOfWeek(getValueInt());

            } else if (this.tag == 596) {
                recurrence.setInterval(getValueInt());

            } else if (this.tag == 600) {
                recurrence.setMonthOfYear(getValueInt());

            } else if (this.tag == 595) {
                recurrence.setOccurrences(getValueInt());

            } else if (this.tag == 592) {
                recurrence.setType(getValueInt());

            } else if (this.tag == 594) {
                try {
                    recurrence.setUntil(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasTasksSyncParser", "Parse error during RecurrenceUntil date parsing");
                    e.printStackTrace();
                }

            } else if (this.tag == 599) {
                recurrence.setWeekOfMonth(getValueInt());

            } else {
                skipTag();
            }
        }
        task.setRecurrence(recurrence);
    }

    /**
     * Reads the body element and stores its data as the task body; other body values are read and ignored.
     */
    protected void parseBody(Task task) throws IOException {
        // Starts empty, so a body element without a tag 1099 child still overwrites any body set
        // earlier.
        String body = "";
        while (nextTag(1098) != END) {
            switch (this.tag) {
                case 1094:
                    // The value is read only to move past it.
                    getValue();
                    break;
                case 1099:
                    body = getValue();
                    break;
                case 1100:
                    getValueInt();
                    break;
                case 1101:
                    String truncated = getValue();
                    MLog.debug(MLog.getTag(this), "is truncated: " + truncated);
                    break;
                default:
                    skipTag();
            }
        }
        task.setBody(body);
    }

    /**
     * Each tag 585 value becomes a new Category appended to the task's existing list; repeated
     * names are not merged.
     */
    private void parseCategories(Task task) throws IOException {
        while (nextTag(584) != END) {
            if (this.tag == 585) {
                Category category = new Category();
                category.setName(getValue());
                task.getTaskCategories().add(category);

            } else {
                skipTag();
            }
        }

    }

    /**
     * Returns the parser's own list, so changes made by a caller are seen by the parser.
     */
    public ArrayList<Task> getAddedTasks() {
        return addedTasks;
    }


    public ArrayList<String> getUids() {
        return uids;
    }

    public ArrayList<Task> getChangedTasks() {
        return changedTasks;
    }
}
