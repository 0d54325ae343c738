/*
 * Reads the WBXML of an ActiveSync Sync reply for a calendar folder and turns its items into
 * Calendar objects. The overridden parseCommands and parseResponses route each child element by
 * its token to helper methods. Each helper descends by calling nextTag with its own element's
 * token until it reports END. Server commands fill three result lists: added items, the token-13
 * values of deleted items, and changed items. Callers read these through the getters once parsing
 * is done. Add responses instead update the calendars list given to the constructor, matching
 * entries by local id, and commit asks CalendarDbManager to commit the account's local calendar
 * database.
 */
package com.melletix.k9.mail.exchange.calendar;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.EasCalendarStore.EasCalendarFolder;
import com.melletix.k9.mail.store.exchange.adapter.AbstractSyncParser;
import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Exception;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * Parses calendar items from the WBXML of an ActiveSync Sync response.
 * Element tags are compared as raw WBXML token values; nextTag returns 3 at the end of the enclosing element.
 */
public class EasCalendarSyncParser extends AbstractSyncParser {

    /**
     * Local items whose add responses are being matched. It is empty unless the four-argument
     * constructor supplies a list, in which case that same list object is used and
     * parseAddResponse edits its entries in place.
     */
    private ArrayList<Calendar> calendars = new ArrayList<Calendar>();
    /**
     * Filled only by parseAdd, one entry per add element, in document order.
     */
    private ArrayList<Calendar> addedCalendars = new ArrayList<Calendar>();
    /**
     * Raw token-13 values gathered by parseDeletes; duplicates are kept as they arrive.
     */
    private ArrayList<String> deletedUids = new ArrayList<String>();
    /**
     * Filled by parseChange from both commands and responses.
     */
    private ArrayList<Calendar> changedCalendars = new ArrayList<Calendar>();

    public EasCalendarSyncParser(InputStream in, EasCalendarFolder folder, Account acct) throws IOException {
        super(in, folder, acct);
    }

    /**
     * Use this form when add responses must be matched to local items; without it parseAddResponse
     * never finds a match.
     */
    public EasCalendarSyncParser(InputStream in, EasCalendarFolder folder, Account acct, ArrayList<Calendar> calendars) throws IOException {
        super(in, folder, acct);
        this.calendars = calendars;
    }

    @Override
    public void parseCommands() throws IOException, MessagingException {
        // Tokens 9 and 33 both go to parseDeletes, which gets the token itself as its terminator
        // so its inner loop stops at the end of that same element.
        while (nextTag(22) != END) {
            if (tag == 7) {
                parseAdd();
            } else if (tag == 9 || tag == 33) {
                parseDeletes(tag);
            } else if (tag == 8) {
                parseChange();
            } else {
                skipTag();
            }
        }
    }

    /**
     * Builds a fresh Calendar tagged with the folder's server name, fills it from the element's
     * children, and appends it to changedCalendars only if the whole element was read without a
     * failing status.
     */
    private void parseChange() throws IOException {
        Calendar calendar = new Calendar();
        calendar.setFolderId(folder.getServerName());

        while (nextTag(8) != END) {
            if (tag == 13) {
                calendar.setSUID(getValue());
            } else if (tag == 29) {
                parseCalendarProperties(calendar);
            } else if (tag == 14) {
                int status = getValueInt();
                // Status 1 is the only accepted value. Any other value is passed to setStatus and
                // logged, and the method returns at once, so this calendar is never added to
                // changedCalendars.
                if (status != 1) {
                    setStatus(status);
                    MLog.error("EasCalendarSyncParser", "Calendar change status: " + status);
                    return;
                }
            } else {
                skipTag();
            }
        }

        changedCalendars.add(calendar);
    }


    /**
     * Collects every token-13 value inside the element and skips all other children.
     */
    private void parseDeletes(int endingTag) throws IOException {
        while (nextTag(endingTag) != END) {
            switch (tag) {
                case 13:
                    String uid = getValue();
                    deletedUids.add(uid);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
    }

    @Override
    public void parseResponses() throws IOException, MessagingException {
        // Changes found in responses go through parseChange just like commands, so they also end
        // up in changedCalendars. Deletes are taken here only from token 9.
        while (nextTag(6) != END) {
            if (tag == 7) {
                parseAddResponse();
            } else if (tag == 9) {
                parseDeletes(9);
            } else if (tag == 8) {
                parseChange();
            } else {
                skipTag();
            }
        }
    }

    /**
     * Matches an add response to a local item through the token-12 value, which must be a decimal
     * local calendar id. On success it copies the token-13 value and the folder name onto that
     * item. On a failing status it deletes the matched local item instead.
     */
    private void parseAddResponse() throws IOException, MessagingException {
        String uid = null;
        String serverId = null;
        while (nextTag(7) != END) {
            if (tag == 13) {
                uid = getValue();
            } else if (tag == 14) {
                int status = getValueInt();
                if (status != 1) {
                    setStatus(status);
                    // The deletion only happens if the token-12 element came before the status
                    // element; if the status is read first, serverId is still null and nothing is
                    // deleted.
                    if (serverId != null) {
                        for (Calendar calendar : calendars) {
                            // Long.parseLong throws NumberFormatException for a non-numeric id,
                            // and that exception leaves this method.
                            if (calendar.getCalendarId() == Long.parseLong(serverId)) {
                                CalendarDbManager.deleteCalendar(account.getLocalCalendarStore()
                                                    .getDatabase(), account, calendar, false);
                                // Only the first calendar with a matching id is deleted.
                                break;
                            }
                        }
                    }
                    MLog.error("EasCalendarSyncParser", "Calendar adding status: " + status);
                    return;
                }
            } else if (tag == 12) {
                serverId = getValue();
            } else {
                skipTag();
            }
        }
        // Both values must be present. For example, token 12 "42" and token 13 "7:1" give the
        // local calendar with id 42 the SUID "7:1".
        if (serverId != null && uid != null) {
            for (Calendar calendar : calendars) {
                if (calendar.getCalendarId() == Long.parseLong(serverId)) {
                    calendar.setSUID(uid);
                    calendar.setFolderId(folder.getServerName());
                    break;
                }
            }
        }
    }

    @Override
    public void wipe() throws IOException {

    }

    @Override
    public void commit() {
        // UnavailableStorageException is printed and not rethrown, so commit returns normally even
        // when the database could not be reached.
        try {
            CalendarDbManager.commit(account.getLocalCalendarStore().getDatabase());
        } catch (UnavailableStorageException e) {
            e.printStackTrace();
        }
    }


    /**
     * Works like parseChange but with no status handling, so each add element always yields one
     * entry in addedCalendars, even if it had no recognised children.
     */
    private void parseAdd() throws IOException {
        Calendar calendar = new Calendar();
        calendar.setFolderId(folder.getServerName());

        while (nextTag(7) != END) {
            if (tag == 13) {
                calendar.setSUID(getValue());
            } else if (tag == 29) {
                parseCalendarProperties(calendar);
            } else {
                skipTag();
            }
        }
        addedCalendars.add(calendar);
    }

    /**
     * Copies each recognised child of token 29 onto the calendar and skips unknown ones. When a
     * child repeats, the later value overwrites the earlier one. A date that fails to parse is
     * logged, its field is left unset, and parsing carries on with the next child.
     */
    private void parseCalendarProperties(Calendar calendar) throws IOException {
        while (nextTag(29) != END) {
            if (tag == 262) {
                // Any non-zero integer means true. For example, 0 gives false and both 1 and 2
                // give true.
                calendar.setAllDayEvent((getValueInt() == 0) ? false : true);
            } else if (tag == 269) {
                calendar.setBusyStatus(getValueInt());
            } else if (tag == 273) {
                try {
                    calendar.setDtStamp(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasCalendarSyncParser", "Parse error during DtStamp date parsing");
                    e.printStackTrace();
                }

            } else if (tag == 274) {
                try {
                    calendar.setEndTime(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasCalendarSyncParser", "Parse error during EndTime date parsing");
                    e.printStackTrace();
                }

            } else if (tag == 279) {
                calendar.setLocation(getValue());
            } else if (tag == 280) {
                calendar.setMeetingStatus(getValueInt());
            } else if (tag == 281) {
                calendar.setOrganizerEmail(getValue());
            } else if (tag == 282) {
                calendar.setOrganizerName(getValue());
            } else if (tag == 292) {
                calendar.setReminder(getValueInt());
            } else if (tag == 293) {
                calendar.setSensitivity(getValueInt());
            } else if (tag == 295) {
                try {
                    calendar.setStartTime(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasCalendarSyncParser", "Parse error during StartTime date parsing");
                    e.printStackTrace();
                }
            } else if (tag == 294) {
                calendar.setSubject(getValue());
            } else if (tag == 261) {
                calendar.setTimezone(getValue());
            } else if (tag == 296) {
                calendar.setUID(getValue());
            } else if (tag == 309) {
                try {
                    calendar.setAppointmentReplyTime(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasCalendarSyncParser", "Parse error during StartTime date parsing");
                    e.printStackTrace();
                }
            } else if (tag == 307) {
                calendar.setDisallowNewTimeProposal((getValueInt() == 0) ? false : true);
            } else if (tag == 308) {
                calendar.setResponseRequested((getValueInt() == 0) ? false : true);
            } else if (tag == 310) {
                calendar.setResponseType(getValueInt());
            } else if (tag == 314) {
                calendar.setOnlineMeetingConfLink(getValue());
            } else if (tag == 315) {
                calendar.setOnlineMeetingExternalLink(getValue());
            } else if (tag == 1098) {
                // Token 1098 and token 267 both set the body, so whichever comes later in the
                // element wins.
                parseBody(calendar);
            } else if (tag == 267) {
                calendar.setBody(getValue());
            } else if (tag == 270) {
                parseCategories(calendar);
            } else if (tag == 263) {
                parseAttendees(calendar);
            } else if (tag == 283) {
                parseRecurrence(calendar);
            } else if (tag == 276) {
                parseExceptions(calendar);
            } else {
                skipTag();
            }
        }

    }

    /**
     * Builds one Recurrence from the element's children. The calendar type starts at 0 and only
     * changes if token 311 is present.
     */
    private void parseRecurrence(Calendar calendar) throws IOException {
        Recurrence recurrence = new Recurrence();
        recurrence.setCalendarType(0);

        while (nextTag(283) != END) {
            if (tag == 289) {
                recurrence.setDayOfMonth(getValueInt());
            } else if (tag == 288) {
                recurrence.setDayOfWeek(getValueInt());
            } else if (tag == 287) {
                recurrence.setInterval(getValueInt());
            } else if (tag == 291) {
                recurrence.setMonthOfYear(getValueInt());
            } else if (tag == 286) {
                recurrence.setOccurrences(getValueInt());
            } else if (tag == 284) {
                recurrence.setType(getValueInt());
            } else if (tag == 285) {
                try {
                    recurrence.setUntil(EasUtils.parseDate(getValue()));
                } catch (ParseException e) {
                    MLog.error("EasCalendarSyncParser", "Parse error during RecurrenceUntil date parsing");
                    e.printStackTrace();
                }
            } else if (tag == 290) {
                recurrence.setWeekOfMonth(getValueInt());
            } else if (tag == 311) {
                recurrence.setCalendarType(getValueInt());
            } else if (tag == 312) {
                // The same zero-or-non-zero rule as the other boolean fields.
                recurrence.setMisLeapMonth((getValueInt() == 0) ? false : true);
            } else if (tag == 313) {
                recurrence.setFirstDayOfWeek(getValueInt());
            } else {
                skipTag();
            }
        }
        // A second recurrence element in the same item replaces the first.
        calendar.setRecurrence(recurrence);
    }

    /**
     * Each token-264 child becomes one Attendee appended in order. Children that are not 264 are
     * skipped at both nesting levels.
     */
    private void parseAttendees(Calendar calendar) throws IOException {
        while (nextTag(263) != END) {
            if (tag == 264) {
                Attendee attendee = new Attendee();
                while (nextTag(264) != END) {
                    if (tag == 265) {
                        attendee.setEmail(getValue());
                    } else if (tag == 266) {
                        attendee.setName(getValue());
                    } else if (tag == 297) {
                        attendee.setAttendeeStatus(getValueInt());
                    } else if (tag == 298) {
                        attendee.setAttendeeType(getValueInt());
                    } else {
                        skipTag();
                    }
                }
                // The attendee is appended even when none of its children were recognised, leaving
                // all its fields unset.
                calendar.getCalendarAttendees().add(attendee);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Applies the same token rules as parseAttendees but appends to the exception's own attendee
     * list.
     */
    private void parseExceptionAttendees(Exception exception) throws IOException {
        while (nextTag(263) != END) {
            if (tag == 264) {
                Attendee attendee = new Attendee();
                while (nextTag(264) != END) {
                    if (tag == 265) {
                        attendee.setEmail(getValue());
                    } else if (tag == 266) {
                        attendee.setName(getValue());
                    } else if (tag == 297) {
                        attendee.setAttendeeStatus(getValueInt());
                    } else if (tag == 298) {
                        attendee.setAttendeeType(getValueInt());
                    } else {
                        skipTag();
                    }
                }
                exception.getExceptionAttendees().add(attendee);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Each token-275 child becomes one Exception, filled by the same token numbers the main item
     * uses for the fields it shares. Date parse failures are logged and leave that field unset.
     */
    private void parseExceptions(Calendar calendar) throws IOException {
        while (nextTag(276) != END) {
            if (tag == 275) {
                Exception exception = new Exception();
                while (nextTag(275) != END) {
                    if (tag == 277) {
                        // Non-zero means the occurrence is marked deleted.
                        exception.setDeleted((getValueInt() == 0) ? false : true);
                    } else if (tag == 278) {
                        try {
                            exception.setExceptionStartTime(EasUtils.parseDate(getValue()));
                        } catch (ParseException e) {
                            MLog.error("EasCalendarSyncParser", "Parse error during ExceptionStartTime date parsing");
                            e.printStackTrace();
                        }
                    } else if (tag == 262) {
                        exception.setAllDayEvent((getValueInt() == 0) ? false : true);
                    } else if (tag == 269) {
                        exception.setBusyStatus(getValueInt());
                    } else if (tag == 273) {
                        try {
                            exception.setDtStamp(EasUtils.parseDate(getValue()));
                        } catch (ParseException e) {
                            MLog.error("EasCalendarSyncParser", "Parse error during ExceptionStartTime date parsing");
                            e.printStackTrace();
                        }

                    } else if (tag == 274) {
                        try {
                            exception.setEndTime(EasUtils.parseDate(getValue()));
                        } catch (ParseException e) {
                            MLog.error("EasCalendarSyncParser", "Parse error during ExceptionStartTime date parsing");
                            e.printStackTrace();
                        }

                    } else if (tag == 279) {
                        exception.setLocation(getValue());
                    } else if (tag == 280) {
                        exception.setMeetingStatus(getValueInt());
                    } else if (tag == 292) {
                        exception.setReminder(getValueInt());
                    } else if (tag == 293) {
                        exception.setSensitivity(getValueInt());
                    } else if (tag == 295) {
                        try {
                            exception.setStartTime(EasUtils.parseDate(getValue()));
                        } catch (ParseException e) {
                            MLog.error("EasCalendarSyncParser", "Parse error during ExceptionStartTime date parsing");
                            e.printStackTrace();
                        }
                    } else if (tag == 294) {
                        exception.setSubject(getValue());
                    } else if (tag == 1098) {
                        parseExceptionBody(exception);
                    } else if (tag == 267) {
                        exception.setBody(getValue());
                    } else if (tag == 270) {
                        parseExceptionCategories(exception);
                    } else if (tag == 263) {
                        parseExceptionAttendees(exception);
                    } else {
                        skipTag();
                    }

                }
                // Exceptions are appended in document order, one for each token-275 child,
                // whatever its contents.
                calendar.getCalendarExceptions().add(exception);
            } else {
                skipTag();
            }

        }
    }

    /**
     * Reads a body element and stores its data as the body of the given calendar item.
     *
     * @throws IOException
     */
    protected void parseBody(Calendar calendar) throws IOException {
        // The body starts out empty, so if the element has no token-1099 child, setBody is called
        // with "" and overwrites any body set earlier from token 267.
        String body = "";
        while (nextTag(1098) != END) {
            switch (tag) {
                case 1094:
                    // The values of 1094 and 1100 are read only to move past them; neither is
                    // stored.
                    getValue();
                    break;
                case 1100:
                    getValueInt();
                    break;
                case 1099:
                    body = getValue();
                    break;
                case 1101:
                    String length = getValue();
                    // The token-1101 value is only logged, so the stored body is whatever data
                    // arrived, whether or not it was truncated.
                    MLog.debug("XXX", "is truncated: " + length);
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        calendar.setBody(body);
    }

    /**
     * Each token-271 value becomes one Category appended in order; repeated names are kept as
     * separate entries.
     */
    private void parseCategories(Calendar calendar) throws IOException {
        while (nextTag(270) != END) {
            if (tag == 271) {
                Category category = new Category();
                category.setName(getValue());
                calendar.getCalendarCategories().add(category);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Unlike parseBody, only token 1099 is read and every other child is skipped. If there is no
     * 1099 child, the exception's body becomes "".
     */
    private void parseExceptionBody(Exception exception) throws IOException {
        String body = "";
        while (nextTag(1098) != END) {
            if (tag == 1099) {
                body = getValue();
            } else {
                skipTag();
            }
        }
        exception.setBody(body);
    }

    /**
     * Applies the same rules as parseCategories but adds to the exception's category list.
     */
    private void parseExceptionCategories(Exception exception) throws IOException {
        while (nextTag(270) != END) {
            if (tag == 271) {
                Category category = new Category();
                category.setName(getValue());
                exception.getExceptionCategories().add(category);
            } else {
                skipTag();
            }
        }
    }

    /**
     * Returns the internal list itself, so anything the caller changes in it changes the parser's
     * state too.
     */
    public ArrayList<Calendar> getAddedCalendars() {
        return addedCalendars;
    }

    /**
     * Returns the internal list holding the token-13 values from delete elements.
     */
    public ArrayList<String> getDeletedUids() {
        return deletedUids;
    }

    /**
     * Returns the internal list, which holds changes taken from both commands and responses.
     */
    public ArrayList<Calendar> getChangedCalendars() {
        return changedCalendars;
    }

}
