/*
 * Applies the delete choices offered for a calendar item: removing the whole item, cancelling one
 * occurrence, cutting off later occurrences, or dropping the recurrence. Each path first writes
 * the change to the local calendar database through CalendarDbManager, then hands the item to the
 * account's calendar controller, and ends by setting a result code on the given activity and
 * finishing it. When the item has attendees, the controller call and the finish wait for a button
 * in a dialog built by MeetingRequestController, so the method returns while that dialog is still
 * open. Whole-item deletion reports 100001 and the three edit paths report 100002.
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
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.util.Date;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;

/**
 * A holder of static helpers with no state of its own; each method needs a live Activity because
 * it may show a dialog on it and ends by finishing it.
 */
public class CalendarDeleteManager {

    /**
     * Removes the item from the local database, purges the local store for the account, and only
     * then decides whether attendees must be asked about a cancellation notice. Because the local
     * delete happens before the dialog appears, either button still leaves the item deleted; the
     * buttons differ only in whether a CANCEL meeting request is sent first.
     */
    public static void deleteCalendar(final Account account, final Calendar calendar, final Event event, final Activity activity) throws UnavailableStorageException, MessagingException
    {
        CalendarDbManager.deleteCalendar(account.getLocalCalendarStore().getDatabase(), account, calendar, true);
        deleteLocalCalendars(account);


        // An item without attendees has nobody to notify, so it skips the dialog and is deleted
        // through the controller at once.
        if (!calendar.getCalendarAttendees().isEmpty())
        {
            // The cancel-style dialog is used here, unlike the update dialog of the other paths,
            // because the whole item goes away.
            DialogBuilder calendarCanncelDialog = MeetingRequestController.meetingRequestCancelDialog(activity);
            calendarCanncelDialog.setPositiveButton(R.string.send_action,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The CANCEL request is built from the same calendar object and is
                            // sent before the controller-side deletion.
                            MeetingRequestController.sendMeetingRequest(MeetingRequestController.Request.CANCEL, account, calendar);
                            dialog.dismiss();
                            // onClick cannot throw a checked exception, so a MessagingException is
                            // printed and the activity still finishes with the delete result.
                            try
                            {
                                K9.app.getCalendarController(account).deleteCalendar(calendar);
                            } catch (MessagingException e)
                            {
                                e.printStackTrace();
                            }
                            // Lets the activity that receives this result tell a whole-item delete
                            // (100001) from the edit-style deletes below (100002).
                            activity.setResult(100001);
                            activity.finish();
                        }
                    }
            ).setNegativeButton(R.string.no_action,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            try
                            {
                                K9.app.getCalendarController(account).deleteCalendar(calendar);
                            } catch (MessagingException e)
                            {
                                e.printStackTrace();
                            }
                            activity.setResult(100001);
                            activity.finish();
                        }
                    }
            );
            calendarCanncelDialog.create().show();
        }
        else
        {
            K9.app.getCalendarController(account).deleteCalendar(calendar);
            activity.setResult(100001);
            activity.finish();
        }

    }

    /**
     * Calls removeDeleted on the account's local calendar store; deleteCalendar runs it right
     * after the database delete.
     */
    private static void deleteLocalCalendars(final Account account)
    {
        account.getLocalCalendarStore().removeDeleted(account);
    }

    /**
     * Cancels a single occurrence of a recurring item by recording it as a deleted exception, then
     * saves and syncs the item as an update rather than deleting it. The occurrence is keyed by
     * event.exceptionStart when that is above -1, otherwise by the occurrence's own start; for
     * example, exceptionStart 1000 with startMillis 5000 gives the key 1000, while exceptionStart
     * -1 gives 5000.
     */
    public static void deleteException(final Account account, final Calendar calendar, final Event event, final Activity activity) throws UnavailableStorageException, MessagingException
    {
        // add exception

        Exception exception = new Exception();
        exception.setExceptionStartTime(new Date(event.exceptionStart > -1 ? event.exceptionStart : event.startMillis));
        exception.setStartTime(new Date(event.startMillis));
        exception.setEndTime(new Date(event.endMillis));

        // Reuses an exception already stored under the same key, so cancelling an occurrence that
        // already has an exception does not add a second one; the first match wins.
        for (Exception ex : calendar.getCalendarExceptions())
        {
            Date exStart = ex.getExceptionStartTime();
            Date newStart = exception.getExceptionStartTime();
            if (exStart.equals(newStart))
            {
                exception = ex;
                break;
            }
        }

        // The flag lands on whichever object the search left in place, the fresh one or the
        // matched one.
        exception.setDeleted(true);

        // Appending is gated on an id of -1, so an entry matched above that already carries an id
        // is not added to the list a second time.
        if (exception.getExceptionId() == -1) calendar.getCalendarExceptions().add(exception);

        // Refreshed before saving so the stored copy and the controller update carry the time of
        // this change.
        calendar.setDtStamp(new Date(System.currentTimeMillis()));
        CalendarDbManager.saveCalendar(account.getLocalCalendarStore().getDatabase(), account, calendar, true);

        // ask whether to notify attendees
        if (!calendar.getCalendarAttendees().isEmpty())
        {
            // The update dialog is used because the item survives with a changed exception list.
            DialogBuilder calendarCanncelDialog = MeetingRequestController.meetingRequestDialog(activity);
            calendarCanncelDialog.setPositiveButton(R.string.send_action,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                // The local save has already happened; the flag passed here
                                // carries the user's answer to the notification question.
                                K9.app.getCalendarController(account).updateCalendar(calendar, true);
                            } catch (MessagingException e)
                            {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            activity.setResult(100002);
                            activity.finish();
                        }
                    }
            ).setNegativeButton(R.string.no_action,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                K9.app.getCalendarController(account).updateCalendar(calendar, false);
                            } catch (MessagingException e)
                            {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            activity.setResult(100002);
                            activity.finish();
                        }
                    }
            );
            calendarCanncelDialog.create().show();
        }
        else
        {
            // Without attendees there is nobody to ask, so the update goes out with false and the
            // activity closes at once.
            K9.app.getCalendarController(account).updateCalendar(calendar, false);
            activity.setResult(100002);
            activity.finish();
        }
    }

    /**
     * Deleting every occurrence is handled exactly like deleting the item, so this only delegates
     * with the same arguments.
     */
    public static void deleteCalendarAll(final Account account, final Calendar calendar, Event event, final Activity activity) throws UnavailableStorageException, MessagingException
    {
        deleteCalendar(account, calendar, event, activity);
    }

    /**
     * Ends the series before the chosen occurrence by giving it an until date one day (86,400,000
     * ms) earlier. For example, an occurrence starting at 1,700,000,000,000 ms gives an until of
     * 1,699,913,600,000 ms, so the series stops a day before that occurrence.
     */
    public static void deleteFutureOccurrences(final Account account, final Calendar calendar, Event event, final Activity activity) throws UnavailableStorageException, MessagingException
    {
        Recurrence recurrence = calendar.getRecurrence();
        recurrence.setUntil(new Date(event.startMillis - 86400000L));
        // -1 clears the occurrence count so the until date alone bounds the series, the same pair
        // CalendarForm stores for an UNTIL range.
        recurrence.setOccurrences(-1);
        calendar.setRecurrence(recurrence);

        // The stamp and the local save come before the attendee question, so the shortened series
        // is stored whichever button is chosen.
        calendar.setDtStamp(new Date(System.currentTimeMillis()));
        CalendarDbManager.saveCalendar(account.getLocalCalendarStore().getDatabase(), account, calendar, true);

        // ask whether to notify attendees
        if (!calendar.getCalendarAttendees().isEmpty())
        {
            DialogBuilder calendarCanncelDialog = MeetingRequestController.meetingRequestDialog(activity);
            calendarCanncelDialog.setPositiveButton(R.string.send_action,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                K9.app.getCalendarController(account).updateCalendar(calendar, true);
                            } catch (MessagingException e)
                            {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            activity.setResult(100002);
                            activity.finish();
                        }
                    }
            ).setNegativeButton(R.string.no_action,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                K9.app.getCalendarController(account).updateCalendar(calendar, false);
                            } catch (MessagingException e)
                            {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            activity.setResult(100002);
                            activity.finish();
                        }
                    }
            );
            calendarCanncelDialog.create().show();
        }
        else
        {
            K9.app.getCalendarController(account).updateCalendar(calendar, false);
            activity.setResult(100002);
            activity.finish();
        }
    }

    /**
     * Turns a recurring item into a single item by dropping its recurrence, then saves and syncs
     * it with the same attendee dialog as the other edit paths.
     */
    public static void deleteRecurrence(final Account account, final Calendar calendar, Event event, final Activity activity) throws UnavailableStorageException, MessagingException
    {
        calendar.setRecurrence(null);

        calendar.setDtStamp(new Date(System.currentTimeMillis()));
        CalendarDbManager.saveCalendar(account.getLocalCalendarStore().getDatabase(), account, calendar, true);


        // ask whether to notify attendees
        if (!calendar.getCalendarAttendees().isEmpty())
        {
            DialogBuilder calendarCanncelDialog = MeetingRequestController.meetingRequestDialog(activity);
            calendarCanncelDialog.setPositiveButton(R.string.send_action,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                K9.app.getCalendarController(account).updateCalendar(calendar, true);
                            } catch (MessagingException e)
                            {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            activity.setResult(100002);
                            activity.finish();
                        }
                    }
            ).setNegativeButton(R.string.no_action,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            try
                            {
                                K9.app.getCalendarController(account).updateCalendar(calendar, false);
                            } catch (MessagingException e)
                            {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            activity.setResult(100002);
                            activity.finish();
                        }
                    }
            );
            calendarCanncelDialog.create().show();
        }
        else
        {
            // Same closing steps as deleteException and deleteFutureOccurrences: update with
            // false, report 100002, finish.
            K9.app.getCalendarController(account).updateCalendar(calendar, false);
            activity.setResult(100002);
            activity.finish();
        }
    }

}
