package com.melletix.k9.mail.exchange.calendar;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.text.format.Time;

import com.melletix.k9.activity.exchange.calendar.EditCalendarActivity;

import java.lang.ref.WeakReference;

/**
 * The message list's handler for calendar events: creating (1), viewing (2) and editing (4) an
 * event open the editor from the shown calendar fragment; every other event goes to that fragment
 * when it handles events itself. Nothing happens once the fragment is gone.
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
        String account = CalendarController.getInstance(activity).getAccount().getDescription2();
        long start = event.startTime.toMillis(true);
        long end = event.endTime.toMillis(true);
        if (event.eventType == 1L) {
            EditCalendarActivity.startNewEvent(fragment, account, start, end);
        } else if (event.eventType == 2L || event.eventType == 4L) {
            EditCalendarActivity.editEventFromFragment(fragment, account, event.id,
                    Time.getJulianDay(start, event.startTime.gmtoff), Time.getJulianDay(end, event.endTime.gmtoff),
                    start, end, event.exceptionStart, event.organizer);
        } else if (fragment instanceof CalendarController.EventHandler) {
            ((CalendarController.EventHandler) fragment).handleEvent(event);
        }
    }
}
