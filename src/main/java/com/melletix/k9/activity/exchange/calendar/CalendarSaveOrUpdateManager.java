/*
 * Saves an edited calendar event, or one edited occurrence of a recurring event, to the account's
 * local calendar database, then sends it to the server through the Exchange calendar controller.
 * The local save always comes first. The server call follows either at once or, when the event has
 * attendees, from a dialog: its send button passes true to createEvent or updateEvent, and its
 * other button passes false. Each path ends by setting a result code on the activity and finishing
 * it, 100003 after a create and 100002 after an update.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.app.Activity;
import android.content.DialogInterface;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Exception;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.util.Date;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;

public class CalendarSaveOrUpdateManager {

    /**
     * Calls refreshFragments before the calendar is read. It then saves the calendar, refreshes
     * the account's calendar list and creates or updates the event on the server. When a dialog is
     * shown, this method returns while it is still open, and the activity finishes only from one
     * of its buttons.
     */
    public static void saveCalendar(final Account account, final Calendar calendar, final Event event, final Activity activity, EditCalendarActivity.TabsAdapter tabsAdapter)
    throws UnavailableStorageException, MessagingException {
        tabsAdapter.refreshFragments();

        // Captured before saveCalendar runs, so the create-or-update choice below rests on the
        // calendar's state on entry; an id of -1 marks an event not yet stored.
        final boolean isNewCalendar = calendar.getCalendarId() == -1;
        if (isNewCalendar) {
            // a new event goes into the account's calendar folder
            calendar.setFolderId(account.getLocalCalendarStore().getFolder(account.getCalendarFolderName()).getRemoteName());
        }
        // The local copy is stored before any server call, so if createEvent or updateEvent throws
        // below, the event is still saved locally.
        CalendarDbManager.saveCalendar(account.getLocalCalendarStore().getDatabase(), account, calendar, true);
        refreshAccountCalendars(account);

        if(isNewCalendar) {
            if (calendar.getCalendarAttendees().isEmpty()) {
                // With no attendees there is no meeting request to offer, so the event is created
                // without one and the activity finishes straight away.
                K9.exchangeController.getCalendarController(account).createEvent(calendar, false);

                activity.setResult(100003);
                activity.finish();
            } else {
                // Both buttons create the same event and finish with the same code; they differ
                // only in the boolean passed to createEvent.
                DialogBuilder meetingRequestDialog = MeetingRequestController.meetingRequestDialog(activity);
                meetingRequestDialog.setPositiveButton(R.string.send_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            K9.exchangeController.getCalendarController(account).createEvent(calendar, true);
                        } catch (MessagingException e) {
                            // A MessagingException here is only printed; the dialog still closes
                            // and the activity still finishes with the create code.
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        activity.setResult(100003);
                        activity.finish();
                    }
                }).setNegativeButton(R.string.no_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            K9.exchangeController.getCalendarController(account).createEvent(calendar, false);
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        activity.setResult(100003);
                        activity.finish();
                    }
                });
                meetingRequestDialog.create().show();
            }
        } else {
            // Mirrors the create path above, with updateEvent in place of createEvent and 100002
            // as the result code.
            if (calendar.getCalendarAttendees().isEmpty()) {
                K9.exchangeController.getCalendarController(account).updateEvent(calendar, false);

                activity.setResult(100002);
                activity.finish();
            } else {
                DialogBuilder meetingRequestDialog = MeetingRequestController.meetingRequestDialog(activity);
                meetingRequestDialog.setPositiveButton(R.string.send_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            K9.exchangeController.getCalendarController(account).updateEvent(calendar, true);
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        activity.setResult(100002);
                        activity.finish();
                    }
                }).setNegativeButton(R.string.no_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            K9.exchangeController.getCalendarController(account).updateEvent(calendar, false);
                        } catch (MessagingException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                        activity.setResult(100002);
                        activity.finish();
                    }
                });
                meetingRequestDialog.create().show();
            }
        }

    }

    /**
     * Asks the command manager bound to the account's uuid to refresh the calendars of the
     * account's calendar folder, passing null as the third argument.
     */
    private static void refreshAccountCalendars(Account account) {
        K9.app.getCommandManager(account.getUuid()).refreshCalendars(account, account.getCalendarFolderName(), null);
    }

    /**
     * Edits a single occurrence: the values in calendarException are copied into an exception
     * entry of the stored series, and the whole series is then saved and updated on the server.
     */
    public static void saveCalendarException(final Account account, final Calendar calendarException, final Event event, final Activity activity, EditCalendarActivity.TabsAdapter tabs)
    throws UnavailableStorageException, MessagingException {
        tabs.refreshFragments();

        // Loads the stored series by the id carried on calendarException; the exception list and
        // attendees used below come from this loaded series, not from the edited object.
        final Calendar calendar = CalendarDbManager.getCalendar(account.getLocalCalendarStore().getDatabase(), calendarException.getCalendarId());

        Exception exception = new Exception();
        // The occurrence is keyed by its original start, which is event.exceptionStart when that
        // is 0 or more and otherwise event.originalStartMillis; for example, exceptionStart -1
        // with originalStartMillis 5000 gives a key of 5000 ms.
        Date originalStartTime = new Date(event.exceptionStart > -1 ? event.exceptionStart : event.originalStartMillis);
        exception.setExceptionStartTime(originalStartTime);

        // reuse an existing exception for the same occurrence
        for(Exception e : calendar.getCalendarExceptions()) {
            // Date.equals compares millisecond values, so only an exception with exactly the same
            // original start is reused, and the first match wins.
            if(e.getExceptionStartTime().equals(originalStartTime)) {
                exception = e;
                break;
            }
        }

        // Fields are copied the same way whether the exception is new or reused, so a reused entry
        // is overwritten with the edited values.
        exception.setSubject(calendarException.getSubject());
        exception.setStartTime(calendarException.getStartTime());
        exception.setEndTime(calendarException.getEndTime());
        exception.setBody(calendarException.getBody());
        exception.setLocation(calendarException.getLocation());
        exception.setSensitivity(calendarException.getSensitivity());
        exception.setBusyStatus(calendarException.getBusyStatus());
        exception.setAllDayEvent(calendarException.isAllDayEvent());
        exception.setReminder(calendarException.getReminder());
        exception.setExceptionCategories(calendarException.getCalendarCategories());
        exception.setExceptionAttendees(calendarException.getCalendarAttendees());

        // An id of -1 marks the exception built above rather than one found in the list, so only
        // that one is appended; a reused entry is already in the list and is not added twice.
        if (exception.getExceptionId() == -1) {
            calendar.getCalendarExceptions().add(exception);
        }

        calendar.setDtStamp(new Date(System.currentTimeMillis()));
        CalendarDbManager.saveCalendar(account.getLocalCalendarStore().getDatabase(), account, calendar, true);

        // Whether to ask about a meeting request depends on the series' attendees, not on
        // attendees set on the edited occurrence.
        if (!calendar.getCalendarAttendees().isEmpty()) {
            DialogBuilder meetingRequestDialog = MeetingRequestController.meetingRequestDialog(activity);
            meetingRequestDialog.setPositiveButton(R.string.send_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        K9.exchangeController.getCalendarController(account).updateEvent(calendar, true);
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    activity.setResult(100002);
                    activity.finish();
                }
            }).setNegativeButton(R.string.no_action, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        K9.exchangeController.getCalendarController(account).updateEvent(calendar, false);
                    } catch (MessagingException e) {
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                    activity.setResult(100002);
                    activity.finish();
                }
            });
            meetingRequestDialog.create().show();
        } else {
            // No attendees: the series is updated without a meeting request and the activity
            // finishes at once with the update code.
            K9.exchangeController.getCalendarController(account).updateEvent(calendar, false);

            activity.setResult(100002);
            activity.finish();
        }
    }
}
