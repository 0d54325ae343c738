/*
 * Schedules and cancels Android wake-up alarms for Exchange calendar reminders and task reminders.
 * For a calendar entry it either sets one alarm for a single meeting or walks the recurrence
 * pattern one day at a time from today. The walk checks the bounds, exceptions and lead time of
 * each day and stops at the first occurrence that can still get an alarm. Every path fills a
 * ten-slot Object array, which setAlarm unpacks into a Reminder row stored through
 * ReminderDbManager and a RTC_WAKEUP broadcast whose request code is that reminder's id.
 * Cancelling finds the stored row again, rebuilds a matching PendingIntent, cancels it and deletes
 * the row. All Android access goes through the application context K9.app.
 */
package com.melletix.k9.mail.exchange.calendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.Time;

import com.melletix.k9.K9;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.data.Reminder;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.ReminderDbManager;
import com.melletix.k9.service.ExchangeCalendarAlarmReceiver;
import com.melletix.k9.service.ExchangeTaskAlarmReceiver;

import java.util.Date;

public class AlarmEventManager {

    // calendar reminders
    public static void scheduleEvent(SQLiteDatabase db, Calendar calendar, String accountId,
                                     boolean isMeeting, long currentTimeMillis) {

        // Minutes before the start. A negative value turns the reminder off, and zero still
        // schedules an alarm at the start time itself.
        Integer reminder = calendar.getReminder();
        if (reminder < 0) { return; }

        // Only the meeting path can set a single alarm. A non-meeting entry goes straight to the
        // recurrence walk, which schedules nothing when the recurrence is null.
        if (isMeeting) {
            scheduleEventFromTime(db, calendar, accountId, currentTimeMillis);
        } else {
            scheduleRecurrence(db, calendar, accountId, calendar.getRecurrence(), currentTimeMillis);
        }
    }

    private static void scheduleEventFromTime(SQLiteDatabase db, Calendar calendar,
                                              String accountId, long currentTimeMillis) {
        // One alarm is set only for a non-recurring entry that starts at least the reminder lead
        // time from now. For example, with 15 minutes and a start 20 minutes ahead, 1,200,000 ≥
        // 900,000 passes. With a start 10 minutes ahead it falls through, and with a null
        // recurrence nothing is scheduled.
        if (calendar.getRecurrence() == null
                && calendar.getStartTime().getTime() - currentTimeMillis >= calendar.getReminder() * 60000L) {
            Object[] args = buildReminderArgs(db, calendar, accountId);
            setAlarm(args);
        } else {
            scheduleRecurrence(db, calendar, accountId, calendar.getRecurrence(), currentTimeMillis);
        }
    }

    private static void scheduleRecurrence(SQLiteDatabase db, Calendar calendar, String accountId,
                                           Recurrence recurrence, long currentTimeMillis) {
        int recurrenceType = -1;
        long dayStartMillis = 0;
        // The first candidate is today's date at the series' time of day. For example, at 14:00
        // with a series starting at 09:30, the first candidate is today at 09:30. That time is
        // already past, so scheduleOccurrence rejects it and the walk moves on to tomorrow.
        Time todayMidnight = new Time();
        Time startTime = new Time();
        todayMidnight.set(currentTimeMillis);
        startTime.set(calendar.getStartTime().getTime());
        todayMidnight.hour = startTime.hour;
        todayMidnight.minute = startTime.minute;
        todayMidnight.second = startTime.second;
        dayStartMillis = todayMidnight.toMillis(false);

        if (recurrence != null) {
            recurrenceType = recurrence.getType();

            // The type picks the pattern test. Type 0 uses only the day interval, 1 weekdays, 2
            // the day of the month, 3 a weekday in the nth week, 5 the day and month, and 6 a
            // weekday, week and month. Any other type, 4 included, schedules nothing. Each branch
            // reads the system clock again for the cutoff.
            switch (recurrenceType) {
                case 0:
                    scheduleDailyRecurrence(db, calendar, accountId, recurrence, dayStartMillis,
                            System.currentTimeMillis());
                    break;
                case 1:
                    scheduleWeeklyRecurrence(db, calendar, accountId, recurrence, dayStartMillis,
                            System.currentTimeMillis());
                    break;
                case 2:
                    scheduleMonthlyRecurrence(db, calendar, accountId, recurrence, dayStartMillis,
                            System.currentTimeMillis());
                    break;
                case 3:
                    scheduleMonthlyNthWeekRecurrence(db, calendar, accountId, recurrence, dayStartMillis,
                            System.currentTimeMillis());
                    break;
                case 5:
                    scheduleYearlyRecurrence(db, calendar, accountId, recurrence, dayStartMillis,
                            System.currentTimeMillis());
                    break;
                case 6:
                    scheduleYearlyNthWeekRecurrence(db, calendar, accountId, recurrence, dayStartMillis,
                            System.currentTimeMillis());
                    break;
            }
        }
    }

    private static void scheduleDailyRecurrence(SQLiteDatabase db, Calendar calendar,
                                                String accountId, Recurrence recurrence,
                                                long dayStartMillis, long currentTimeMillis) {
        // An interval of zero or less is treated as 1.
        long dailyPeriod = recurrence.getInterval() > 0 ? recurrence.getInterval() : 1;
        long occurrences = recurrence.getOccurrences();
        long startDate = recurrence.getStart() != null ? recurrence.getStart().getTime() :
                calendar.getStartTime().getTime();
        // The bound is counted from the series start. For example, 5 occurrences every 2 days
        // give startDate + 8 days.
        long endMillis = startDate + (occurrences - 1) * dailyPeriod * AlarmManager.INTERVAL_DAY;
        // An occurrence count of zero or less means the series has no count bound. Only the until
        // date, if present, can then end the walk.
        boolean hasEndDate = occurrences > 0;
        long nextEventMillis = dayStartMillis;
        boolean reminderSet = false;

        // Each pass looks at one day. The loop ends when an alarm is set or when a candidate
        // passes the count bound or the until date, and in both of those cases no alarm is set.
        while (!reminderSet) {
            if (!hasEndDate || nextEventMillis <= endMillis) {
                if (recurrence.getUntil() != null && nextEventMillis > recurrence.getUntil().getTime()) { return; }
            } else {
                return;
            }

            final long currentDayMillis = nextEventMillis;
            final Date startDateDate = new Date(startDate);
            final Date currentDate = new Date(currentDayMillis);
            // Days are counted from the series start. With an interval of 3 and a Monday start,
            // deltas 0, 3 and 6 qualify, which gives Monday, Thursday and Sunday.
            final long delta = EasUtils.daysBetween(startDateDate, currentDate);

            if ((currentDayMillis >= startDate)) {
                // A delta of 0 is the start day itself. After that only days that are whole
                // multiples of the interval qualify.
                if ((delta % dailyPeriod) == 0) {
                    reminderSet = scheduleOccurrence(db, calendar, accountId, currentDayMillis, currentTimeMillis);
                }
            }

            nextEventMillis += AlarmManager.INTERVAL_DAY;
        }
    }

    private static void scheduleWeeklyRecurrence(SQLiteDatabase db, Calendar calendar,
                                                 String accountId, Recurrence recurrence,
                                                 long dayStartMillis, long currentTimeMillis) {
        // A weekly series with no weekday mask schedules nothing, because everything below is
        // guarded by hasDayOfWeek.
        long weeklyPeriod = recurrence.getInterval() > 0 ? recurrence.getInterval() : 1;
        int dayOfWeekSpec = recurrence.getDayOfWeek();
        boolean hasDayOfWeek = dayOfWeekSpec > 0;
        long startDate = recurrence.getStart() != null ? recurrence.getStart().getTime() :
                calendar.getStartTime().getTime();

        if (hasDayOfWeek) {
            // The mask array is indexed by java.util.Calendar DAY_OF_WEEK minus one, so Sunday is
            // index 0. An entry equal to 1 marks a selected day, as matchesWeekdays shows.
            int[] daysOfWeek = EasUtils.toWeekdayBits(dayOfWeekSpec);
            Date startDateDate = new Date(startDate);
            java.util.Calendar startCal = java.util.Calendar.getInstance();
            startCal.setTime(startDateDate);
            // The value ranges from 1 for Sunday to 7 for Saturday, in the device's default time
            // zone.
            int startDayOfWeek = startCal.get(java.util.Calendar.DAY_OF_WEEK);
            long occurrences = recurrence.getOccurrences();
            long weeksToStartDay = EasUtils.countSetBitsFrom(daysOfWeek, startDayOfWeek);
            long weeksInPattern = EasUtils.countSetBits(daysOfWeek);
            // last day covered by whole repetitions of the weekday pattern
            long fullPatternEndMillis = (7L * weeklyPeriod - startDayOfWeek) * AlarmManager.INTERVAL_DAY
                    + startDate + (occurrences - weeksToStartDay) / weeksInPattern * weeklyPeriod * 7L
                    * AlarmManager.INTERVAL_DAY;
            // Occurrences left over after whole pattern repetitions are added as single days. The
            // walk is bounded only by subsequentEndMillis, which pushes this end further by the
            // leading-zero count of the mask.
            long endMillis = (occurrences - weeksToStartDay) % weeksInPattern * AlarmManager.INTERVAL_DAY
                    + fullPatternEndMillis;
            long subsequentEndMillis = EasUtils.countLeadingZeros(daysOfWeek) * AlarmManager.INTERVAL_DAY
                    + endMillis;

            boolean hasEndDate = occurrences > 0;
            long nextEventMillis = dayStartMillis;
            boolean reminderSet = false;

            while (!reminderSet) {
                if (!hasEndDate || nextEventMillis <= subsequentEndMillis) {
                    if (recurrence.getUntil() != null && nextEventMillis > recurrence.getUntil().getTime()) { return; }
                } else {
                    return;
                }

                // Days whose weekday is not in the mask are skipped without any week-interval
                // test.
                if (hasDayOfWeek && !matchesWeekdays(nextEventMillis, daysOfWeek)) {
                    // increment time by one day
                    nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
                    continue;
                }

                final long currentDayMillis = nextEventMillis;
                final Date currentStartDate = new Date(startDate);
                final Date currentDate = new Date(currentDayMillis);
                // Matching weekdays qualify only in weeks that are whole multiples of the interval
                // away from the series start. With an interval of 2, weeks 0, 2 and 4 get alarms
                // and weeks 1 and 3 are skipped.
                final long delta = EasUtils.weeksBetween(currentStartDate, currentDate);

                // Days before the series start never get an alarm, even when they match the
                // weekday pattern.
                if ((currentDayMillis >= startDate)) {
                    if ((delta % weeklyPeriod) == 0) {
                        reminderSet = scheduleOccurrence(db, calendar, accountId, currentDayMillis, currentTimeMillis);
                    }
                }

                nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
            }
        }
    }

    private static void scheduleMonthlyRecurrence(SQLiteDatabase db, Calendar calendar,
                                                  String accountId, Recurrence recurrence,
                                                  long dayStartMillis, long currentTimeMillis) {
        long monthlyPeriod = recurrence.getInterval() > 0 ? recurrence.getInterval() : 1;
        int dayOfMonthSpec = recurrence.getDayOfMonth();
        // A monthly series with no day number schedules nothing.
        boolean hasDayOfMonth = dayOfMonthSpec > 0;

        long startDate = recurrence.getStart() != null ? recurrence.getStart().getTime() :
                calendar.getStartTime().getTime();

        if (hasDayOfMonth) {
            long occurrences = recurrence.getOccurrences();
            // The count bound assumes 31 days per month step. For example, 4 occurrences every 2
            // months give startDate plus 3 × 2 × 31 = 186 days.
            long endMillis = startDate + (occurrences - 1) * monthlyPeriod * 31 * AlarmManager.INTERVAL_DAY;
            boolean hasEndDate = occurrences > 0;
            long nextEventMillis = dayStartMillis;
            boolean reminderSet = false;

            while (!reminderSet) {
                if (!hasEndDate || nextEventMillis <= endMillis) {
                    if (recurrence.getUntil() != null && nextEventMillis > recurrence.getUntil().getTime()) { return; }
                } else {
                    return;
                }

                // Only days whose date equals the specified number go on. A day number of 31
                // therefore never matches in shorter months, and those months get no alarm.
                if (hasDayOfMonth && !(matchesDayOfMonth(nextEventMillis, dayOfMonthSpec))) {
                    nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
                    continue;
                }

                final long currentDayMillis = nextEventMillis;
                final Date startDateDate = new Date(startDate);
                final Date currentDate = new Date(currentDayMillis);
                // The month delta must be a multiple of the interval. With an interval of 3 from
                // January, only January, April, July and October qualify.
                final long delta = EasUtils.monthsBetween(startDateDate, currentDate);

                if ((currentDayMillis >= startDate)) {
                    if ((delta % monthlyPeriod) == 0) {
                        reminderSet = scheduleOccurrence(db, calendar, accountId, currentDayMillis, currentTimeMillis);
                    }
                }

                nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
            }
        }
    }

    private static void scheduleMonthlyNthWeekRecurrence(SQLiteDatabase db, Calendar calendar,
                                                         String accountId, Recurrence recurrence,
                                                         long dayStartMillis, long currentTimeMillis) {
        long monthlyPeriod = recurrence.getInterval() > 0 ? recurrence.getInterval() : 1;
        int weekOfMonthSpec = recurrence.getWeekOfMonth();
        // Both the week of the month and the weekday mask must be positive, or nothing is
        // scheduled.
        boolean hasWeekOfMonth = weekOfMonthSpec > 0;
        int dayOfWeekSpec = recurrence.getDayOfWeek();
        boolean hasDayOfWeek = dayOfWeekSpec > 0;

        long startDate = recurrence.getStart() != null ? recurrence.getStart().getTime() :
                calendar.getStartTime().getTime();

        if (hasWeekOfMonth && hasDayOfWeek) {
            int[] daysOfWeek = EasUtils.toWeekdayBits(dayOfWeekSpec);
            long occurrences = recurrence.getOccurrences();
            // This uses the same 31-days-per-step count bound as the monthly day-number pattern.
            long endMillis = startDate + (occurrences - 1) * monthlyPeriod * 31 * AlarmManager.INTERVAL_DAY;
            boolean hasEndDate = occurrences > 0;
            long nextEventMillis = dayStartMillis;
            boolean reminderSet = false;

            while (!reminderSet) {
                if (!hasEndDate || nextEventMillis <= endMillis) {
                    if (recurrence.getUntil() != null && nextEventMillis > recurrence.getUntil().getTime()) { return; }
                } else {
                    return;
                }

                // A candidate must fall on a selected weekday and also be the nth such weekday of
                // its month.
                if (hasWeekOfMonth && hasDayOfWeek && !(matchesWeekdays(nextEventMillis, daysOfWeek) &&
                        matchesWeekOfMonth(nextEventMillis, weekOfMonthSpec))) {
                    nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
                    continue;
                }

                final long currentDayMillis = nextEventMillis;
                final Date startDateDate = new Date(startDate);
                final Date currentDate = new Date(currentDayMillis);
                final long delta = EasUtils.monthsBetween(startDateDate, currentDate);

                if ((currentDayMillis >= startDate)) {
                    if ((delta % monthlyPeriod) == 0) {
                        reminderSet = scheduleOccurrence(db, calendar, accountId, currentDayMillis, currentTimeMillis);
                    }
                }

                nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
            }
        }
    }

    private static void scheduleYearlyRecurrence(SQLiteDatabase db, Calendar calendar,
                                                 String accountId, Recurrence recurrence,
                                                 long dayStartMillis, long currentTimeMillis) {
        long yearlyPeriod = recurrence.getInterval() > 0 ? recurrence.getInterval() : 1;
        int dayOfMonthSpec = recurrence.getDayOfMonth();
        // Both the day number and the month must be set, or nothing is scheduled.
        boolean hasDayOfMonth = dayOfMonthSpec > 0;
        int monthOfYearSpec = recurrence.getMonthOfYear();
        boolean hasMonthOfYear = monthOfYearSpec > 0;

        long startDate = recurrence.getStart() != null ? recurrence.getStart().getTime() :
                calendar.getStartTime().getTime();

        if (hasDayOfMonth && hasMonthOfYear) {
            long occurrences = recurrence.getOccurrences();
            // The count bound assumes 366 days per year step. For example, 3 yearly occurrences
            // give startDate plus 2 × 366 days.
            long endMillis = startDate + (occurrences - 1) * yearlyPeriod * 366 * AlarmManager.INTERVAL_DAY;
            boolean hasEndDate = occurrences > 0;
            long nextEventMillis = dayStartMillis;
            boolean reminderSet = false;

            while (!reminderSet) {
                if (!hasEndDate || nextEventMillis <= endMillis) {
                    if (recurrence.getUntil() != null && nextEventMillis > recurrence.getUntil().getTime()) { return; }
                } else {
                    return;
                }

                // The month value is 1-based, as matchesMonthOfYear shows. A spec of day 29 in
                // month 2 matches only in leap years.
                if (hasDayOfMonth && hasMonthOfYear && !(matchesDayOfMonth(nextEventMillis, dayOfMonthSpec) &&
                        matchesMonthOfYear(nextEventMillis, monthOfYearSpec))) {
                    nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
                    continue;
                }

                final long currentDayMillis = nextEventMillis;
                final Date startDateDate = new Date(startDate);
                final Date currentDate = new Date(currentDayMillis);
                // Only years that are whole multiples of the interval after the series start get
                // an alarm.
                final long delta = EasUtils.yearsBetween(startDateDate, currentDate);

                if ((currentDayMillis >= startDate)) {
                    if ((delta % yearlyPeriod) == 0) {
                        reminderSet = scheduleOccurrence(db, calendar, accountId, currentDayMillis, currentTimeMillis);
                    }
                }

                nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
            }
        }
    }

    private static void scheduleYearlyNthWeekRecurrence(SQLiteDatabase db, Calendar calendar,
                                                        String accountId, Recurrence recurrence,
                                                        long dayStartMillis, long currentTimeMillis) {
        long yearlyPeriod = recurrence.getInterval() > 0 ? recurrence.getInterval() : 1;
        int weekOfMonthSpec = recurrence.getWeekOfMonth();
        boolean hasWeekOfMonth = weekOfMonthSpec > 0;
        int dayOfWeekSpec = recurrence.getDayOfWeek();
        boolean hasDayOfWeek = dayOfWeekSpec > 0;
        int monthOfYearSpec = recurrence.getMonthOfYear();
        boolean hasMonthOfYear = monthOfYearSpec > 0;

        long startDate = recurrence.getStart() != null ? recurrence.getStart().getTime() :
                calendar.getStartTime().getTime();

        // The weekday, the week of the month and the month must all be positive, or nothing is
        // scheduled.
        if (hasWeekOfMonth && hasDayOfWeek && hasMonthOfYear) {
            int[] daysOfWeek = EasUtils.toWeekdayBits(dayOfWeekSpec);
            long occurrences = recurrence.getOccurrences();
            long endMillis = startDate + (occurrences - 1) * yearlyPeriod * 366 * AlarmManager.INTERVAL_DAY;
            boolean hasEndDate = occurrences > 0;
            long nextEventMillis = dayStartMillis;
            boolean reminderSet = false;

            while (!reminderSet) {
                if (!hasEndDate || nextEventMillis <= endMillis) {
                    if (recurrence.getUntil() != null && nextEventMillis > recurrence.getUntil().getTime()) { return; }
                } else {
                    return;
                }

                // A candidate must pass all three tests: a selected weekday, the nth such weekday
                // of its month, and the given month.
                if (hasWeekOfMonth && hasDayOfWeek && hasMonthOfYear && !(matchesWeekdays(nextEventMillis, daysOfWeek) &&
                        matchesWeekOfMonth(nextEventMillis, weekOfMonthSpec) && matchesMonthOfYear(nextEventMillis,
                        monthOfYearSpec))) {
                    nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
                    continue;
                }

                final long currentDayMillis = nextEventMillis;
                final Date startDateDate = new Date(startDate);
                final Date currentDate = new Date(currentDayMillis);
                final long delta = EasUtils.yearsBetween(startDateDate, currentDate);

                if ((currentDayMillis >= startDate)) {
                    if ((delta % yearlyPeriod) == 0) {
                        reminderSet = scheduleOccurrence(db, calendar, accountId, currentDayMillis, currentTimeMillis);
                    }
                }

                nextEventMillis = nextEventMillis + AlarmManager.INTERVAL_DAY;
            }
        }
    }

    /**
     * Returns true only when an alarm was set, and that return is what ends the callers' day
     * loops. A false result for any reason moves the walk on to the next day.
     */
    private static boolean scheduleOccurrence(SQLiteDatabase db, Calendar calendar, String accountId,
                                              long nextEventMillis, long currentTimeMillis) {
        // An exception applies only when its original start equals the candidate time to the
        // millisecond. A candidate at another time of day finds none.
        com.melletix.k9.mail.store.exchange.data.Exception exception = findExceptionAt(calendar, nextEventMillis);

        // Occurrences already in the past never get an alarm.
        if (nextEventMillis < currentTimeMillis) { return false; }

        if (exception != null) {
            // A deleted exception falls through to false, so the cancelled instance is skipped and
            // the next matching day is tried.
            if (!exception.isDeleted()) {
                long reminder = calendar.getReminder();

                // The exception's own lead time is used only when it is positive and differs from
                // the series value. Zero or a negative value keeps the series reminder.
                if (exception.getReminder() > 0 && exception.getReminder() != calendar.getReminder()) {
                    reminder = exception.getReminder();
                }

                // A moved instance uses its own start and end. A missing end gets the series
                // duration added to the start of the instance.
                long exceptionStart = exception.getStartTime() != null ? exception.getStartTime().getTime() :
                        nextEventMillis;
                long exceptionEnd = exception.getEndTime() != null ? exception.getEndTime().getTime() :
                        nextEventMillis + (calendar.getEndTime().getTime() - calendar.getStartTime().getTime());

                // If the moved start is too close for its lead time, no alarm is set and the walk
                // goes on to later days.
                if (exceptionStart - currentTimeMillis >= reminder * 60000L) {
                    Object[] args = buildExceptionReminderArgs(db, calendar, accountId, exception, exceptionStart,
                            exceptionEnd, reminder);
                    setAlarm(args);
                    return true;
                }
            }
        } else {
            if (nextEventMillis - currentTimeMillis >= calendar.getReminder() * 60000L) {
                Object[] args = buildReminderArgsAt(db, calendar, accountId, nextEventMillis);
                setAlarm(args);
                return true;
            }
        }

        return false;
    }

    private static com.melletix.k9.mail.store.exchange.data.Exception findExceptionAt(Calendar calendar,
                                                                                  long nextEventMillis) {
        // The first exception whose original start matches wins, so the list order decides between
        // duplicates.
        for (com.melletix.k9.mail.store.exchange.data.Exception exception : calendar.getCalendarExceptions()) {
            if ((new Date(nextEventMillis)).equals(exception.getExceptionStartTime())) {
                return exception;
            }
        }

        return null;
    }

    private static boolean matchesWeekdays(long dayMillis, int[] daysOfWeekMask) {
        final Date date = new Date(dayMillis);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        // The mask needs at least seven entries, because Saturday reads index 6.
        return daysOfWeekMask[cal.get(java.util.Calendar.DAY_OF_WEEK) - 1] == 1;
    }

    private static boolean matchesDayOfMonth(long dayMillis, int dayOfMonth) {
        final Date date = new Date(dayMillis);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        // The date is read in the device's default time zone, like every other matcher here.
        return cal.get(java.util.Calendar.DAY_OF_MONTH) == dayOfMonth;
    }

    /**
     * For n below 5 the day is the nth such weekday of its month when it is still in the same
     * month after stepping back n−1 weeks but not after stepping back n weeks. For n = 2, the 10th
     * steps back to the 3rd, which is the same month, and then into the previous month, so it
     * matches. The 3rd fails at the first step back.
     */
    private static boolean matchesWeekOfMonth(long dayMillis, int weekOfMonth) {
        boolean isWeek = false;
        final Date date = new Date(dayMillis);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);

        if (weekOfMonth < 5) {
            final java.util.Calendar previousWeek = java.util.Calendar.getInstance();
            previousWeek.setTimeInMillis(cal.getTimeInMillis() - (weekOfMonth * 7 * AlarmManager.INTERVAL_DAY -
                    7 * AlarmManager.INTERVAL_DAY));

            final java.util.Calendar nextWeek = java.util.Calendar.getInstance();
            nextWeek.setTimeInMillis(cal.getTimeInMillis() - weekOfMonth * 7 * AlarmManager.INTERVAL_DAY);

            final int month = cal.get(java.util.Calendar.MONTH);
            isWeek = previousWeek.get(java.util.Calendar.MONTH) == month &&
                    nextWeek.get(java.util.Calendar.MONTH) != month;
        } else {
            // 5 or more means the last week of the month
            final java.util.Calendar nextWeek = java.util.Calendar.getInstance();
            nextWeek.setTimeInMillis(cal.getTimeInMillis() + 7 * AlarmManager.INTERVAL_DAY);
            final int month = cal.get(java.util.Calendar.MONTH);
            isWeek = nextWeek.get(java.util.Calendar.MONTH) != month;
        }

        return isWeek;
    }

    private static boolean matchesMonthOfYear(long dayMillis, int monthOfYearSpec) {
        final Date date = new Date(dayMillis);
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        // java.util.Calendar months are 0-based, so one is added to compare against a spec of 1 to
        // 12.
        return (cal.get(java.util.Calendar.MONTH) + 1) == monthOfYearSpec;
    }

    private static Object[] buildReminderArgs(SQLiteDatabase db, Calendar calendar, String accountId) {
        // Slot layout shared with createReminder and setAlarm: 0 is the id as a Long, 1 the
        // account, 2 the start Date, 3 the end Date, 4 the offset in ms as a Long, 5 the
        // organizer, 6 the subject, 7 the location, 8 the database and 9 whether this is a
        // calendar entry.
        Object[] args = new Object[10];
        args[0] = calendar.getCalendarId(); // store calendar id
        args[1] = accountId; // store account id
        args[2] = calendar.getStartTime(); // store start time
        args[3] = calendar.getEndTime(); // store end time
        args[6] = (calendar.getSubject() == null) ? "" : calendar.getSubject(); // store subject
        // Multiplying by a long literal widens to long, so the value boxes to the Long that
        // setAlarm casts to. For example, 15 minutes gives 900,000.
        args[4] = (calendar.getReminder() * 60000L); // millisecond value for the reminder time based on the minutes
        // organizer
        args[5] = (calendar.getOrganizerName() == null) ? "" : calendar.getOrganizerName();
        // location
        args[7] = (calendar.getLocation() == null) ? "" : calendar.getLocation();
        // db
        args[8] = db;
        // isCalendar
        args[9] = true;
        return args;
    }

    private static Object[] buildReminderArgsAt(SQLiteDatabase db, Calendar calendar, String accountId,
                                                long nextEventMillis) {
        Object[] args = buildReminderArgs(db, calendar, accountId);
        // The series start and end are replaced by the chosen occurrence while the duration is
        // kept. A 10:00–11:30 series scheduled for another day at 10:00 ends at 11:30 that day.
        args[2] = new Date(nextEventMillis);
        args[3] = new Date(nextEventMillis + (
                calendar.getEndTime().getTime() - calendar.getStartTime().getTime()));
        return args;
    }

    private static Object[] buildExceptionReminderArgs(SQLiteDatabase db, Calendar calendar, String accountId,
                                                       com.melletix.k9.mail.store.exchange.data.Exception exception,
                                                       long nextEventMillis, long exceptionEnd, long reminder) {
        Object[] args = buildReminderArgs(db, calendar, accountId);
        args[2] = new Date(nextEventMillis);
        args[3] = new Date(exceptionEnd);
        // This overwrites the series offset with the lead time chosen in scheduleOccurrence.
        args[4] = reminder * 60000L;

        // The exception's subject is used only when both subjects are non-null and differ.
        // Otherwise the series subject stays, and the organizer always comes from the series.
        if (calendar.getSubject() != null && exception.getSubject() != null &&
                !calendar.getSubject().equals(exception.getSubject())) {
            args[6] = exception.getSubject() == null ? "" : exception.getSubject();
        } else {
            args[6] = calendar.getSubject() == null ? "" : calendar.getSubject();
        }

        if (calendar.getLocation() != null && exception.getLocation() != null &&
                !calendar.getLocation().equals(exception.getLocation())) {
            args[7] = exception.getLocation() == null ? "" : exception.getLocation();
        } else {
            args[7] = calendar.getLocation() == null ? "" : calendar.getLocation();
        }

        return args;
    }

    public static void cancelEventReminder(SQLiteDatabase db, Calendar calendar, String accountId,
                                           boolean isCalendar) {
        try {
            final Context context = K9.app;
            // Only the one row that findReminder returns for this calendar id and account is
            // cancelled.
            Reminder eventReminder = ReminderDbManager.findReminder(db, calendar.getCalendarId(), accountId);
            if (eventReminder != null) {
                // For the cancel to take effect, the PendingIntent must match the one set earlier:
                // same receiver class, chosen by isCalendar, and same request code, the reminder
                // id. Extras play no part in that match.
                Intent intent = createAlarmIntent(eventReminder, isCalendar);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        (int) eventReminder.getReminderId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                ReminderDbManager.deleteReminder(db, eventReminder);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private static Reminder createReminder(Object... args) {
        // These casts need exactly the slot types that the build methods put in. A task id that
        // does not box to Long would throw here.
        final long calendarId = (Long) args[0];
        final String accountId = (String) args[1];
        final Date start = (Date) args[2];
        final Date end = (Date) args[3];
        // args[4] is the reminder time in ms
        final String organizer = (String) args[5];
        final String subject = (String) args[6];
        final String location = (String) args[7];
        // args[8] is the SQLiteDatabase instance
        final Reminder eventReminder = new Reminder();
        eventReminder.setCalendarId(calendarId);
        eventReminder.setAccountId(accountId);
        eventReminder.setStartTime(start);
        eventReminder.setEndTime(end);
        eventReminder.setOrganizer(organizer);
        eventReminder.setSubject(subject);
        eventReminder.setLocation(location);
        return eventReminder;
    }

    private static Intent createAlarmIntent(Reminder reminder, boolean isCalendar) {
        final Context context = K9.app;
        Intent reminderIntent = new Intent(context, isCalendar
                ? ExchangeCalendarAlarmReceiver.class
                : ExchangeTaskAlarmReceiver.class);
        // Organizer and location are sent only to the calendar receiver. Task arrays leave those
        // slots null.
        if (isCalendar) {
            reminderIntent.putExtra("extra_organizer", reminder.getOrganizer());
            reminderIntent.putExtra("extra_location", reminder.getLocation());
        }
        reminderIntent.putExtra("extra_id", reminder.getCalendarId());
        reminderIntent.putExtra("extra_account", reminder.getAccountId());
        // A missing start or end is sent as −1, which task reminders can hit when no start or due
        // date is set.
        reminderIntent.putExtra("extra_start", reminder.getStartTime() != null ? reminder.getStartTime().getTime() : -1L);
        reminderIntent.putExtra("extra_end", reminder.getEndTime() != null ? reminder.getEndTime().getTime() : -1L);
        reminderIntent.putExtra("extra_subject", reminder.getSubject());
        return reminderIntent;
    }

    // task reminders
    public static void scheduleTaskReminder(SQLiteDatabase db, Task task, String accountId) {
        // Nothing is scheduled unless the task's reminder flag is set.
        if (task.getReminderSet()) {
            scheduleFutureTaskReminder(db, task, accountId);
        }
    }

    private static void scheduleFutureTaskReminder(SQLiteDatabase db, Task task, String accountId) {
        // A missing reminder time or one not later than now schedules nothing. The time is an
        // absolute instant, not an offset.
        if (task.getReminderTime() != null && task.getReminderTime().getTime() > System.currentTimeMillis()) {
            setAlarm(buildTaskReminderArgs(db, task, accountId));
        }
    }

    public static void cancelTaskReminder(SQLiteDatabase db, Task task, String accountId, boolean isCalendar) {
        try {
            final Context context = K9.app;
            // The task id stands in for the calendar id in the stored row, matching slot 0 of
            // buildTaskReminderArgs.
            Reminder eventReminder = ReminderDbManager.findReminder(db, task.getTaskId(), accountId);
            if (eventReminder != null) {
                // isCalendar picks the receiver class, and it must be the same value used when the
                // alarm was set, or the PendingIntent will not match.
                Intent intent = createAlarmIntent(eventReminder, isCalendar);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                        (int) eventReminder.getReminderId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(pendingIntent);
                ReminderDbManager.deleteReminder(db, eventReminder);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    private static Object[] buildTaskReminderArgs(SQLiteDatabase db, Task task, String accountId) {
        Object[] args = new Object[10];
        args[0] = task.getTaskId(); // store task id as the calendar id
        args[1] = accountId; // store account id
        args[2] = task.getStartDate(); // store start time
        args[3] = task.getDueDate(); // store due date
        // Unlike calendar arrays, slot 4 here holds the absolute trigger time in epoch ms.
        // setAlarm uses it directly without subtracting it from the start.
        args[4] = (task.getReminderTime().getTime()); // set the reminder time
        args[6] = (task.getSubject() == null) ? "" : task.getSubject(); // store subject
        // db
        args[8] = db;
        // is calendar
        args[9] = false;
        return args;
    }

    private static void setAlarm(Object... params) {
        final Context context = K9.app;
        // The row is inserted before the PendingIntent is made, and getReminderId is read only
        // afterward as the request code. Cancellation later looks the row up and rebuilds the
        // intent with that same id.
        Reminder eventReminder = createReminder(params);
        long reminder = (Long) params[4]; // offset before start for calendars, absolute time for tasks
        SQLiteDatabase db = (SQLiteDatabase) params[8];
        boolean isCalendar = ((Boolean) params[9]);
        ReminderDbManager.insertReminder(db, eventReminder);
        Intent reminderIntent = createAlarmIntent(eventReminder, isCalendar);
        // The long id is narrowed to int for the request code. FLAG_UPDATE_CURRENT replaces the
        // extras of any matching PendingIntent already registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                (int) eventReminder.getReminderId(), reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (isCalendar) {
            // The trigger is start minus offset. For example, a 10:00 start with 900,000 ms fires
            // at 09:45. From API 19 on, set is inexact, so delivery can come later.
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    eventReminder.getStartTime().getTime() - reminder, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, reminder, pendingIntent);
        }
    }
}
