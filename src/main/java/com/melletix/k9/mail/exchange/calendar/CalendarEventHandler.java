package com.melletix.k9.mail.exchange.calendar;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.activity.exchange.calendar.EditCalendarActivity;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.lang.ref.WeakReference;

/**
 * The message list's handler for calendar events: creating (1), viewing (2) and editing (4, 8) an
 * event open the editor from the shown calendar fragment; deleting (16) removes the event's
 * calendar item here and on the server, as the editor's delete does without asking about
 * attendees or closing the screen, and has the shown view reload its events (128); every other
 * event goes to that fragment when it handles events itself. Nothing happens once the fragment is
 * gone.
 */
public class CalendarEventHandler implements CalendarController.EventHandler {

    private final Activity activity;
    private final WeakReference<Fragment> fragmentRef;

    public CalendarEventHandler(Activity activity, WeakReference<Fragment> fragmentRef) {
        this.activity = activity;
        this.fragmentRef = fragmentRef;
    }

    /** Every event: the ones it does not open go on to the fragment. */
    @Override
    public long getEventMask() {
        return -1L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        Fragment fragment = fragmentRef.get();
        if (fragment == null) {
            return;
        }
        Account calendarAccount = CalendarController.getInstance(activity).getAccount();
        String accountUuid = calendarAccount.getUuid();
        long start = event.startTime.toMillis(true);
        long end = event.endTime.toMillis(true);
        if (event.eventType == 1L) {
            EditCalendarActivity.startNewEvent(fragment, accountUuid, start, end);
        } else if (event.eventType == 2L || event.eventType == 4L || event.eventType == 8L) {
            EditCalendarActivity.editEventFromFragment(fragment, accountUuid, event.id,
                    Time.getJulianDay(start, event.startTime.gmtoff), Time.getJulianDay(end, event.endTime.gmtoff),
                    start, end, event.exceptionStart, event.organizer);
        } else if (event.eventType == 16L) {
            try {
                LockableDatabase database = calendarAccount.getLocalCalendarStore().getDatabase();
                Calendar calendar = CalendarDbManager.getCalendar(database, event.id);
                CalendarDbManager.deleteCalendar(database, calendarAccount, calendar, true);
                calendarAccount.getLocalCalendarStore().removeDeleted(calendarAccount);
                K9.app.getCalendarController(calendarAccount).deleteCalendar(calendar);
                // events changed: the shown view reloads them
                CalendarController.getInstance(activity).sendEvent(this, 128L, event.startTime, event.endTime, 0, -1L, 0);
            } catch (MessagingException e) {
                e.printStackTrace();
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
                // the delete may be partly done: the shown view reloads the events
                CalendarController.getInstance(activity).sendEvent(this, 128L, event.startTime, event.endTime, 0, -1L, 0);
            }
        } else if (fragment instanceof CalendarController.EventHandler) {
            ((CalendarController.EventHandler) fragment).handleEvent(event);
        }
    }
}
