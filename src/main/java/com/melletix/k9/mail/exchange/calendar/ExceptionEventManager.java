/*
 * Adjusts one occurrence of a repeating event using the master entry's list of exceptions.
 * applyException looks for the exception whose original start equals the occurrence's start. A
 * deleted match returns false, so the caller can drop the occurrence. Any other match overwrites
 * the occurrence's times and details through copyExceptionToEvent and returns true.
 */
package com.melletix.k9.mail.exchange.calendar;

import android.text.format.Time;

import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Exception;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class ExceptionEventManager {

    public static boolean applyException(Event evt, List<Exception> exceptions, final Calendar master)
            throws UnavailableStorageException {
        if(evt.isRepeating && !exceptions.isEmpty()){
            for(final Exception ex : exceptions){
                // Date.equals compares millisecond values, so only an exact match counts, and the
                // first match wins.
                if (new Date(evt.startMillis).equals(ex.getExceptionStartTime())) {
                    if (ex.isDeleted())
                        return false;
                    copyExceptionToEvent(evt, ex, master);
                    return true;
                }
            }
        }
        return true;
    }

    private static void copyExceptionToEvent(Event evt, Exception ex, Calendar master){
        java.util.Calendar rightNow = java.util.Calendar.getInstance();
        TimeZone tz = TimeZone.getDefault();
        rightNow.setTimeZone(tz);
        rightNow.setTimeInMillis(ex.getStartTime().getTime());

        // Offset in seconds at the exception's start instant, as getJulianDay expects.
        long gmtOffset = TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(ex.getStartTime().getTime()));

        int startDay = Time.getJulianDay(ex.getStartTime().getTime(), gmtOffset);
        int endDay = Time.getJulianDay(ex.getEndTime().getTime(), TimeUnit.MILLISECONDS.toSeconds(tz.getOffset(ex.getEndTime().getTime())));

        // Minutes since midnight in the default time zone, so 14:05 gives 845.
        int startTime = rightNow.get(java.util.Calendar.HOUR_OF_DAY) * 60;
        startTime += rightNow.get(java.util.Calendar.MINUTE);

        java.util.Calendar nowCal = java.util.Calendar.getInstance();
        nowCal.setTimeInMillis(ex.getEndTime().getTime());

        int endTime = nowCal.get(java.util.Calendar.HOUR_OF_DAY) * 60;
        endTime += nowCal.get(java.util.Calendar.MINUTE);

        evt.startDay = startDay;
        evt.endDay = endDay;
        evt.startMillis = ex.getStartTime().getTime();
        evt.endMillis = ex.getEndTime().getTime();
        evt.startTime = startTime;
        evt.endTime = endTime;
        // A null or empty location or subject falls back to the master's value.
        evt.location = (ex.getLocation() == null || ex.getLocation().isEmpty()) ? master.getLocation() : ex.getLocation();
        evt.title = (ex.getSubject() == null || ex.getSubject().isEmpty()) ? master.getSubject() : ex.getSubject();
        evt.allDay = ex.isAllDayEvent();
        // Keeps the original occurrence start that this exception replaces.
        evt.exceptionStart = ex.getExceptionStartTime().getTime();
        // The alarm flag always comes from the master's reminder, not from the exception.
        evt.hasAlarm = master.getReminder().intValue() > 0;
    }
}
