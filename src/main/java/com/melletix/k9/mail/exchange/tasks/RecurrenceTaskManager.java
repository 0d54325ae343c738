/*
 * Saves a recurring task as a single item and then creates its next occurrence as a new task.
 * rescheduleRecurringTask detaches the recurrence, saves and syncs the current task, and asks
 * computeNextDate for the following date. computeNextDate turns the recurrence start into a Julian
 * day number and picks one of six scanners by type. Each scanner walks forward one day at a time
 * until a day fits its pattern and interval, or passes the end set by the occurrence count or the
 * until date. When a date is found, the same Task object is reset as a new task, its dates are
 * shifted, and it is saved and added again.
 */
package com.melletix.k9.mail.exchange.tasks;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.exchange.calendar.Utils;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.TasksDbManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class RecurrenceTaskManager {

    /**
     * The Task passed in is changed in place: after the first save it becomes the next occurrence,
     * so a caller holding the reference afterwards sees the new occurrence, not the saved one.
     */
    public static void rescheduleRecurringTask(Task task, Account account) throws MessagingException {

        // Read before the recurrence is cleared, because both the next-date computation and the
        // new occurrence need it.
        Recurrence recurrence = task.getRecurrence();

        // Clear the recurrence before saving the current task.
        task.setRecurrence(null);

        // 1) Save the task and synchronize it with the server.
        TasksDbManager.saveTask(account.getLocalStore().getDatabase(), account, task, true);
        // An id of -1 goes to addTask and any other id to editTask. The id is set to -1 again
        // further down, so the next occurrence is always created.
        if (task.getTaskId() == -1) {
            K9.app.getTasksController(account).addTask(task);
        } else {
            K9.app.getTasksController(account).editTask(task);
        }

        // 2) Define if new occurrence should be created.
        Date nextDate = computeNextDate(recurrence);

        // A null date ends the series: an unhandled type, missing pattern fields, a passed end
        // bound or a ParseException all give null, and then only the first save and sync happen.
        if (nextDate != null) {
            // Decrement occurrences, or keep the until date: computeNextDate returned null past it.
            // A series with no end (occurrences -1, no until date) goes on too.
            if (recurrence.getOccurrences() > 1 || recurrence.getOccurrences() < 0 || recurrence.getUntil() != null) {
                // Moving the start to this occurrence makes the next call scan onward from here.
                // With occurrences 1 and no until date the block is skipped, so the new task gets
                // no recurrence and is the last of the series.
                recurrence.setStart(nextDate);
                // A counted series goes down by one, for example 3 to 2. An open series at -1
                // becomes -2, which stays negative, so later scans still find no count bound.
                recurrence.setOccurrences(recurrence.getOccurrences() - 1);
                task.setRecurrence(recurrence);
            }
            // Rewrite ids
            task.setTaskId(-1);
            task.setUid(null);
            // The new occurrence starts open even though the saved task may have been completed.
            task.setComplete(false);
            task.setDateCompleted(null);
            // change due date
            long increment = nextDate.getTime() - task.getDueDate().getTime();
            task.setDueDate(new Date(task.getDueDate().getTime() + increment));
            if (task.getStartDate() != null) {
                task.setStartDate(new Date(task.getStartDate().getTime() + increment));
            }
            // When the reminder flag is set, the reminder time must not be null.
            if (task.getReminderSet()) {
                task.setReminderTime(new Date(increment + task.getReminderTime().getTime()));
            }
            // With the id now -1, this save and the addTask call below create a separate task
            // rather than overwrite the one saved above.
            TasksDbManager.saveTask(account.getLocalStore().getDatabase(), account, task, true);
            // Create task on server
            K9.app.getTasksController(account).addTask(task);
        }
    }

    /**
     * Types 0, 1, 2, 3, 5 and 6 go to a scanner. Every other value is logged and gives null, which
     * stops the series.
     */
    private static Date computeNextDate(Recurrence recurrence) throws UnavailableStorageException {
        Date nextDate = null;
        int fromDate = EasUtils.toJulianDay(recurrence.getStart());

        switch (recurrence.getType()) {
            case 0:
                nextDate = nextDateDaily(recurrence, fromDate);
                break;
            case 1:
                nextDate = nextDateWeekly(recurrence, fromDate);
                break;
            case 2:
                nextDate = nextDateMonthly(recurrence, fromDate);
                break;
            case 3:
                nextDate = nextDateMonthlyNth(recurrence, fromDate);
                break;
            case 5:
                nextDate = nextDateYearly(recurrence, fromDate);
                break;
            case 6:
                nextDate = nextDateYearlyNth(recurrence, fromDate);
                break;
            default:
                MLog.debug("RecurrencesManager", "NOT RECOGNIZED");
                break;
        }

        return nextDate;
    }

    /**
     * The end bound is lastDate when occurrences is above 0, else the until date, else none.
     * Example: interval 2, occurrences 3 and start D give lastDate D+4. The scan rejects D, finds
     * D+1 one day away, which is not divisible by 2, and returns D+2.
     */
    private static Date nextDateDaily(Recurrence recurrence, int fromDate) {
        // An interval of zero or below counts as 1, which also keeps the modulo below from
        // dividing by zero.
        int dayInterval = (recurrence.getInterval() > 0 ? recurrence.getInterval() : 1);
        int lastDate = fromDate + (dayInterval * (recurrence.getOccurrences() - 1));
        boolean calculateUntil = recurrence.getOccurrences() > 0;

        // Starts one day early because the loop increments first. The start day itself is then
        // rejected by the i > fromDate test, so the result is always after the start.
        long i = fromDate - 1;
        Date nextDate = null;
        while (nextDate == null) {
            i++;

            try {
                if (calculateUntil ? i > lastDate : recurrence.getUntil() != null && i > EasUtils.toJulianDay(recurrence.getUntil())) {
                    return nextDate;
                }

                // The explicit != 0 test also rejects a day that rounds to zero days from the
                // start.
                int numDaysBetween = EasUtils.daysBetween(Utils.toDate(fromDate), Utils.toDate(i));
                if (i > fromDate && numDaysBetween != 0 && numDaysBetween % dayInterval == 0) {
                    nextDate = Utils.toDate(i);
                }

            } catch (ParseException e) {
                // A parse failure breaks out of the loop and returns null.
                e.printStackTrace();
                break;
            }
        }

        return nextDate;
    }

    /**
     * Gives null unless the day-of-week bitmask is above 0. Only days whose bit is set in that
     * mask and that lie a whole number of intervals of weeks from the start can be chosen.
     */
    private static Date nextDateWeekly(Recurrence recurrence, int fromDate) {

        int weekInterval = (recurrence.getInterval() > 0 ? recurrence.getInterval() : 1);
        int dayOfWeek = recurrence.getDayOfWeek();
        boolean hasDayOfWeek = dayOfWeek > 0;

        Date nextDate = null;

        if (hasDayOfWeek) {
            try {
                // Convert the recurrence's day of week value into an array of days.
                int[] daysOfWeek = EasUtils.toWeekdayBits(dayOfWeek);

                Date firstDate = Utils.toDate(fromDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(firstDate);

                int fromDateDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                int occ = recurrence.getOccurrences();

                // Occurrences already covered in the first week
                int occCount = EasUtils.countSetBitsFrom(daysOfWeek, fromDateDayOfWeek);
                int daysPerWeek = EasUtils.countSetBits(daysOfWeek);

                int lastWeekOccCount = (occ - occCount) % daysPerWeek;
                // An upper bound for the last counted occurrence. Step back to the start of the
                // first week and add one interval. Then add whole intervals for the remaining
                // occurrences divided by days per week, and the leftover days. Example: 5
                // remaining at 2 days per week gives 2 whole weeks and a leftover of 1.
                int lastDate = (weekInterval * 7) - fromDateDayOfWeek + fromDate
                        + (((occ - occCount) / daysPerWeek) * weekInterval * 7)
                        + lastWeekOccCount
                        + EasUtils.countLeadingZeros(daysOfWeek);

                boolean calculateUntil = recurrence.getOccurrences() > 0;

                long i = fromDate - 1;
                while (nextDate == null) {
                    i++;

                    if (calculateUntil ? i > lastDate : recurrence.getUntil() != null && i > EasUtils.toJulianDay(recurrence.getUntil())) {
                        return nextDate;
                    }

                    if (hasDayOfWeek) {
                        if (!EasUtils.matchesWeekdays(i, daysOfWeek)) {
                            continue;
                        }
                    }

                    // The week count between the start and the candidate must divide evenly by the
                    // interval, so with interval 2 only every other week qualifies.
                    int numWeeksBetween = EasUtils.weeksBetween(Utils.toDate(fromDate), Utils.toDate(i));
                    if (i > fromDate && numWeeksBetween % weekInterval == 0) {
                        nextDate = Utils.toDate(i);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return nextDate;
    }

    /**
     * Gives null unless dayOfMonth is above 0. Months lacking that day, for example the 31st in a
     * 30-day month, are simply passed over.
     */
    private static Date nextDateMonthly(Recurrence recurrence, int fromDate) {
        int monthInterval = (recurrence.getInterval() > 0 ? recurrence.getInterval() : 1);
        int dayOfMonth = recurrence.getDayOfMonth();
        boolean hasDayOfMonth = dayOfMonth > 0;

        Date nextDate = null;

        if (hasDayOfMonth) {
            try {
                int occ = recurrence.getOccurrences();
                // Allows 31 days per month interval as a generous count bound. Example: 3
                // occurrences at interval 1 give fromDate+62.
                int lastDate = fromDate + (occ - 1) * monthInterval * 31;
                boolean calculateUntil = occ > 0;

                long i = fromDate - 1;
                while (nextDate == null) {
                    i++;

                    if (calculateUntil ? i > lastDate : recurrence.getUntil() != null && i > EasUtils.toJulianDay(recurrence.getUntil())) {
                        return nextDate;
                    }

                    if (hasDayOfMonth) {
                        if (!EasUtils.isDayOfMonth(i, dayOfMonth)) {
                            continue;
                        }
                    }

                    int numMonthsBetween = EasUtils.monthsBetween(Utils.toDate(fromDate), Utils.toDate(i));
                    if (i > fromDate && numMonthsBetween % monthInterval == 0) {
                        nextDate = Utils.toDate(i);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        return nextDate;
    }

    /**
     * Needs both week-of-month and day-of-week, and accepts a day only if its weekday bit is set
     * and it falls in the given week of its month.
     */
    private static Date nextDateMonthlyNth(Recurrence recurrence, int fromDate) {
        int monthInterval = (recurrence.getInterval() > 0 ? recurrence.getInterval() : 1);
        int weekOfMonth = recurrence.getWeekOfMonth();
        boolean hasWeekOfMonth = weekOfMonth > 0;

        int dayOfWeek = recurrence.getDayOfWeek();
        boolean hasDayOfWeek = dayOfWeek > 0;

        Date nextDate = null;

        if (hasWeekOfMonth && hasDayOfWeek) {
            try {
                int[] daysOfWeek = EasUtils.toWeekdayBits(dayOfWeek);

                int occ = recurrence.getOccurrences();
                // Same 31-days-per-month bound as the plain monthly scan.
                int lastDate = fromDate + (occ - 1) * monthInterval * 31;
                boolean calculateUntil = occ > 0;

                long i = fromDate - 1;
                while (nextDate == null) {
                    i++;

                    if (calculateUntil ? i > lastDate : recurrence.getUntil() != null && i > EasUtils.toJulianDay(recurrence.getUntil())) {
                        return nextDate;
                    }

                    if (hasWeekOfMonth && hasDayOfWeek) {
                        if (!EasUtils.matchesWeekdays(i, daysOfWeek) || !EasUtils.isNthWeekOfMonth(i, weekOfMonth)) {
                            continue;
                        }
                    }

                    // Months are counted from the start, so with interval 3 a matching day counts
                    // only every third month.
                    int numMonthsBetween = EasUtils.monthsBetween(Utils.toDate(fromDate), Utils.toDate(i));
                    if (i > fromDate && numMonthsBetween % monthInterval == 0) {
                        nextDate = Utils.toDate(i);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        return nextDate;
    }

    /**
     * Needs both day of month and month of year, and the year gap from the start must divide by
     * the interval.
     */
    private static Date nextDateYearly(Recurrence recurrence, int fromDate) {
        int yearInterval = (recurrence.getInterval() > 0 ? recurrence.getInterval() : 1);
        int dayOfMonth = recurrence.getDayOfMonth();
        boolean hasDayOfMonth = dayOfMonth > 0;

        int monthOfYear = recurrence.getMonthOfYear();
        boolean hasMonthOfYear = monthOfYear > 0;

        Date nextDate = null;

        if (hasDayOfMonth && hasMonthOfYear) {
            try {
                int occ = recurrence.getOccurrences();
                // Allows 366 days per year interval. Example: 2 occurrences at interval 1 give
                // fromDate+366.
                int lastDate = fromDate + (occ - 1) * yearInterval * 366;
                boolean calculateUntil = occ > 0;

                long i = fromDate - 1;
                while (nextDate == null) {
                    i++;

                    if (calculateUntil ? i > lastDate : recurrence.getUntil() != null && i > EasUtils.toJulianDay(recurrence.getUntil())) {
                        return nextDate;
                    }

                    if (hasDayOfMonth && hasMonthOfYear) {
                        if (!EasUtils.isDayOfMonth(i, dayOfMonth) || !EasUtils.isMonth(i, monthOfYear)) {
                            continue;
                        }
                    }

                    // Any parse failure in this scan is swallowed without output and the method
                    // returns null.
                    int numYearsBetween = EasUtils.yearsBetween(Utils.toDate(fromDate), Utils.toDate(i));
                    if (i > fromDate && numYearsBetween % yearInterval == 0) {
                        nextDate = Utils.toDate(i);
                    }
                }
            } catch (ParseException e) {

            }
        }

        return nextDate;
    }

    /**
     * Needs week of month, day of week and month of year, and a day must pass all three tests. All
     * setup sits inside the try, so a parse failure anywhere returns null.
     */
    private static Date nextDateYearlyNth(Recurrence recurrence, int fromDate) {
        Date nextDate = null;

        try {
            int yearInterval = (recurrence.getInterval() > 0 ? recurrence.getInterval() : 1);

            int weekOfMonth = recurrence.getWeekOfMonth();
            boolean hasWeekOfMonth = weekOfMonth > 0;

            int dayOfWeek = recurrence.getDayOfWeek();
            boolean hasDayOfWeek = dayOfWeek > 0;

            int monthOfYear = recurrence.getMonthOfYear();
            boolean hasMonthOfYear = monthOfYear > 0;

            if (hasWeekOfMonth && hasDayOfWeek && hasMonthOfYear) {
                int[] daysOfWeek = EasUtils.toWeekdayBits(dayOfWeek);
                int occ = recurrence.getOccurrences();
                int lastDate = fromDate + (occ - 1) * yearInterval * 366;
                boolean calculateUntil = occ > 0;

                long i = fromDate - 1;
                while (nextDate == null) {
                    i++;

                    if (calculateUntil ? i > lastDate : recurrence.getUntil() != null && i > EasUtils.toJulianDay(recurrence.getUntil())) {
                        return nextDate;
                    }

                    if (hasWeekOfMonth && hasDayOfWeek && hasMonthOfYear) {
                        if (!EasUtils.matchesWeekdays(i, daysOfWeek) || !EasUtils.isNthWeekOfMonth(i, weekOfMonth) || !EasUtils.isMonth(i, monthOfYear)) {
                            continue;
                        }
                    }

                    int numYearsBetween = EasUtils.yearsBetween(Utils.toDate(fromDate), Utils.toDate(i));
                    if (i > fromDate && numYearsBetween % yearInterval == 0) {
                        nextDate = Utils.toDate(i);
                    }
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return nextDate;
    }

}
