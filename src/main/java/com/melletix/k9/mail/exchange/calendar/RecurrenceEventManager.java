package com.melletix.k9.mail.exchange.calendar;

import com.melletix.k9.MLog;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

public class RecurrenceEventManager {
    
    /**
     * Created again by each getRecurringEvents call and filled by that call and by the per-type
     * helpers, so the helpers rely on it already existing; after the loop, every event in it is
     * removed from the caller's set.
     */
    private static List<Event> eventsToRemove;
    
    /**
     * Returns new copies of each repeating event, one for each matching day inside both the
     * requested range and the recurrence's own range. Non-repeating events are left untouched. The
     * caller's set is changed: originals marked in eventsToRemove are taken out of it.
     */
    public static List<Event> getRecurringEvents(TreeSet<Event> events, int localStartDay, int localEndDay) 
              throws UnavailableStorageException {
        List<Event> eventsPool = new LinkedList<Event>();
        eventsToRemove = new LinkedList<Event>();
        
        // Removals are only collected during this loop and applied after it, because removing from
        // the TreeSet while its iterator is open would make the next call to next() throw
        // ConcurrentModificationException.
        Iterator<?> evit = events.iterator();
        while (evit.hasNext()) {
            // Only repeating events are expanded
            Event event = (Event) evit.next();
            if (event.isRepeating) {
                Calendar calendar = CalendarDbManager.getCalendar( 
                                    EasUtils.findAccount(event.accountId).getLocalCalendarStore().getDatabase(), 
                                    event.calenarId);
                if (calendar != null) {
                    Recurrence recurrence = calendar.getRecurrence();
                    if (recurrence != null) {
                        int validRangeStart = EasUtils.toJulianDay(recurrence.getStart());
                        int validRangeEnd = EasUtils.toJulianDayDefaultZone(recurrence.getUntil());
                        
                        // Missing bounds fall back to the requested range
                        if (validRangeStart == 0) validRangeStart = localStartDay;
                        // A zero result is taken to mean the bound is missing.
                        if (validRangeEnd == 0) validRangeEnd = localEndDay;
                        
                        // Check if the event is in the range first before checking the recurrence
                        if (validRangeStart <= localEndDay && localStartDay <= validRangeEnd) {
                            // Type 4 has no case, so like any other unknown code it is only
                            // logged; exceptions are still applied to the event below.
                            switch (recurrence.getType()) {
                                case 0: // daily
                                    eventsPool.addAll(getDailyOccurrences(event, 
                                            recurrence, validRangeStart, validRangeEnd,
                                            localStartDay, localEndDay, calendar.getCalendarExceptions(), calendar));
                                    break;
                                case 1: // weekly
                                    eventsPool.addAll(getWeeklyOccurrences(event, 
                                            recurrence, validRangeStart, validRangeEnd,
                                            localStartDay, localEndDay, calendar.getCalendarExceptions(), calendar));
                                    break;
                                case 2: // monthly by day
                                    eventsPool.addAll(getMonthlyByDayOccurrences(event, 
                                            recurrence, validRangeStart, validRangeEnd,
                                            localStartDay, localEndDay, calendar.getCalendarExceptions(), calendar));
                                    break;
                                case 3: // monthly by week
                                    eventsPool.addAll(getMonthlyByWeekOccurrences(event, 
                                            recurrence, validRangeStart, validRangeEnd,
                                            localStartDay, localEndDay, calendar.getCalendarExceptions(), calendar));
                                    break;
                                case 5: // yearly by day
                                    eventsPool.addAll(getYearlyByDayOccurrences(event, 
                                            recurrence, validRangeStart, validRangeEnd,
                                            localStartDay, localEndDay, calendar.getCalendarExceptions(), calendar));
                                    break;
                                case 6: // yearly by week
                                    eventsPool.addAll(getYearlyByWeekOccurrences(event, 
                                            recurrence, validRangeStart, validRangeEnd,
                                            localStartDay, localEndDay, calendar.getCalendarExceptions(), calendar));
                                    break;
                                default:
                                    MLog.error("RecurrencesManager", "NOT RECOGNIZED");
                                    break;
                            }
                        }
                    }
                }
                // Always apply exceptions
                if (calendar != null && !ExceptionEventManager.applyException(event, calendar.getCalendarExceptions(), calendar)) {
                    // The original itself is dropped when applyException rejects it. This runs
                    // even when the recurrence is missing or lies outside the range.
                    eventsToRemove.add(event);
                }
                // Short pause after each repeating event
                try {
                    // Adds at least 5 ms for each repeating event to the whole call. The
                    // interrupted status is not restored, and the loop continues.
                    Thread.sleep(5);
                }
                catch (InterruptedException e) {
                     e.printStackTrace();
                }
            }
        } // looping on the events
        
        // Remove the events marked for removal
        events.removeAll(eventsToRemove);
        
        return eventsPool;
    }
    
    /**
     * Expands a daily rule; an interval of 0 or less is treated as 1.
     */
    private static List<Event> getDailyOccurrences(Event event, 
             Recurrence recurrence, int beginValidRange, int endValidRange, 
             int beginLocalRange, int endLocalRange,
             List<com.melletix.k9.mail.store.exchange.data.Exception> exceptions, Calendar calendar) {

        List<Event> eventOffsets = new ArrayList<Event>(); 
        // =========== CHECKS + INITIALISATION ===========
        // ----------- Interval
        int interval;
        if (recurrence.getInterval() > 0) {
            interval = recurrence.getInterval();
        } else {
            interval = 1;
        }
        
        // ----------- Occurrences
        int occurrences = recurrence.getOccurrences();
        // Last day allowed by the occurrence count: occurrences 3, interval 2 and start 2456000
        // give 2456004. It is ignored when occurrences is 0 or less.
        int validRangeEndByOccurence = beginValidRange + (occurrences - 1) * interval;
        // An occurrence count of 0 or less means there is no count limit, and only the date ranges
        // bound the loop.
        boolean inifiniteRange = occurrences > 0 ? false : true;
        
        // =========== LOOP ===========
        // ----------- initial events for correct display in the local range
        long index = Math.max(beginLocalRange, beginValidRange);
        long largestIndex = Math.min(endLocalRange, endValidRange);
        try {
            while (index <= largestIndex && (inifiniteRange || index <= validRangeEndByOccurence)) {
                // Check that the date have some differences
                int days = EasUtils.daysBetween(Utils.toDate(beginValidRange), Utils.toDate(index));
                long offset = index - beginValidRange;
                // Offset index by interval
                if (index > beginValidRange && days != 0 && (days % interval == 0)) {
                    Event eventOffset = new Event();
                    eventOffset.startDay = event.startDay + (int) offset;
                    eventOffset.endDay = event.endDay + (int) offset;
                    // Whole days are added as fixed 24-hour steps of 86,400,000 ms, so offset 2
                    // moves the start by 172,800,000 ms.
                    eventOffset.startMillis = event.startMillis + 86400000L * offset;
                    eventOffset.endMillis = offset * 86400000L + event.endMillis;
                    // copyEventFields does not touch the day or millisecond fields set just above,
                    // so the order of these steps does not matter. Every copy keeps the original's
                    // id.
                    copyEventFields(event, eventOffset);
                    // Before returning the event, scan the exceptions and if the event should not be shown change it 
                    if (ExceptionEventManager.applyException(eventOffset, exceptions, calendar)) {
                        eventOffsets.add(eventOffset);
                    }
                }
                index++;
            }
        } catch (ParseException e) {
            // Stop expanding; keep the occurrences found so far
        } catch (UnavailableStorageException e) {
            // Stop expanding; keep the occurrences found so far
        }
        return eventOffsets;
    }
    
    private static List<Event> getWeeklyOccurrences(Event event, 
              Recurrence recurrence, int beginValidRange, int endValidRange, 
              int beginLocalRange, int endLocalRange,
              List<com.melletix.k9.mail.store.exchange.data.Exception> exceptions, Calendar calendar) {
        
         List<Event> eventOffsets = new ArrayList<Event>(); 
         // =========== CHECKS + INITIALISATION =========== 
         // ----------- Interval
         int interval = 1;
         if (recurrence.getInterval() > 0) {
             interval = recurrence.getInterval();
         } 
         // ----------- Day of the week
         int dayOfWeek = recurrence.getDayOfWeek();
         // A weekly rule with no weekdays set yields no copies at all.
         boolean limitedOnDaysOfWeek = (dayOfWeek > 0);
         if (!limitedOnDaysOfWeek) {
             return eventOffsets;
         }
         try {
             int[] daysOfWeek = EasUtils.toWeekdayBits(dayOfWeek);
             Date startDate = Utils.toDate(beginValidRange);
             java.util.Calendar c = java.util.Calendar.getInstance();
             c.setTime(startDate);
             // java.util.Calendar numbers weekdays from 1 for Sunday to 7 for Saturday, using the
             // default time zone.
             int dayOfStart = c.get(java.util.Calendar.DAY_OF_WEEK);
             // ----------- Occurrences
             int occurrences = recurrence.getOccurrences();
             int occurrencesInFirstWeek = EasUtils.countSetBitsFrom(daysOfWeek, dayOfStart);
             // The end bound adds the days from the start to the end of the first interval period,
             // whole periods of interval*7 days for the remaining occurrences, and the leftover
             // occurrences as single days. With occurrences 5, occurrencesInFirstWeek 2 and
             // weekdaysPerWeek 2, the 3 remaining give 1 whole period and 1 leftover.
             int weekdaysPerWeek = EasUtils.countSetBits(daysOfWeek);
             // End of the week holding the first occurrence, plus the remaining full weeks and days
             int validRangeEndByOccurence = interval * 7 - dayOfStart + beginValidRange
                     + (occurrences - occurrencesInFirstWeek) / weekdaysPerWeek * interval * 7
                     + (occurrences - occurrencesInFirstWeek) % weekdaysPerWeek
                     + EasUtils.countLeadingZeros(daysOfWeek);
             boolean inifiniteRange = occurrences > 0 ? false : true;
             
             // initial events for correct display in the local range 
             long index = Math.max(beginLocalRange, beginValidRange);
             long largestIndex = Math.min(endLocalRange, endValidRange);
             // An original whose own start day is not one of the chosen weekdays is not an
             // occurrence, so it is marked for removal from the caller's set.
             if (limitedOnDaysOfWeek && !EasUtils.matchesWeekdays(event.startDay, daysOfWeek)) {
                 eventsToRemove.add(event);
             }
             while (index <= largestIndex && (inifiniteRange || index <= validRangeEndByOccurence)) {
                 // Do nothing if this day doesn't match the weekday
                 if (limitedOnDaysOfWeek && !EasUtils.matchesWeekdays(index, daysOfWeek)) {
                     index++;
                     continue;
                 }
                 // Offset index by interval
                 int days = EasUtils.weeksBetween(Utils.toDate(beginValidRange), Utils.toDate(index));
                 long offset = index - beginValidRange;
                 // Differences are fine, interval is fine
                 if (index > beginValidRange && (days % interval == 0)) {
                     Event eventOffset = new Event();
                     eventOffset.startDay = event.startDay + (int) offset;
                     eventOffset.endDay = event.endDay + (int) offset;
                     eventOffset.startMillis = event.startMillis + 86400000L * offset;
                     eventOffset.endMillis = offset * 86400000L + event.endMillis;
                     copyEventFields(event, eventOffset);
                     // Before returning the event, scan the exceptions and if the event should not be shown change it 
                     if (ExceptionEventManager.applyException(eventOffset, exceptions, calendar)) {
                         eventOffsets.add(eventOffset);
                     }
                 }
                 index++;
             }
         } catch (ParseException e) {
             // Stop expanding; keep the occurrences found so far
         } catch (UnavailableStorageException ex) {
             // Stop expanding; keep the occurrences found so far
         }
         return eventOffsets;
     }
        
    /**
     * Expands a monthly rule tied to one day of the month; a rule without a day of the month
     * yields no copies.
     */
    private static List<Event> getMonthlyByDayOccurrences(Event event, 
            Recurrence recurrence, int beginValidRange, int endValidRange, 
            int beginLocalRange, int endLocalRange,
            List<com.melletix.k9.mail.store.exchange.data.Exception> exceptions, Calendar calendar) {
        
        List<Event> eventOffsets = new ArrayList<Event>(); 
        // =========== CHECKS + INITIALISATION ===========            
        // ----------- Interval
        int interval;
        if (recurrence.getInterval() > 0) {
            interval = recurrence.getInterval();
        } else {
            interval = 1;
        }
        // ----------- Day of month
        int dayOfMonth = recurrence.getDayOfMonth();
        boolean limitedOnDaysOfMonth = (dayOfMonth > 0);
        if (!limitedOnDaysOfMonth) {
            return eventOffsets;
        }
        try {
            // ----------- Occurrences
            int occurrences = recurrence.getOccurrences();
            // Upper bound that treats each month as 31 days: occurrences 3 and interval 1 give
            // start + 62.
            int validRangeEndByOccurence = beginValidRange + (occurrences - 1) * interval * 31;
            boolean inifiniteRange = occurrences > 0 ? false : true;
            
            // =========== LOOP ===========
            // initial events for correct display in the local range 
            long index = Math.max(beginLocalRange, beginValidRange);
            long largestIndex = Math.min(endLocalRange, endValidRange);
            // An original that does not fall on the chosen day of the month is marked for removal
            // from the caller's set.
            if (limitedOnDaysOfMonth && !EasUtils.isDayOfMonth(event.startDay, dayOfMonth)) {
                    eventsToRemove.add(event);
            }
            while (index <= largestIndex && (inifiniteRange || index <= validRangeEndByOccurence)) {
                // Do nothing if this day doesn't match the day of the month
                if (limitedOnDaysOfMonth && !EasUtils.isDayOfMonth(index, dayOfMonth)) {
                    index++;
                    continue;
                }
                // Number of months between the start and this day
                int days = EasUtils.monthsBetween(Utils.toDate(beginValidRange), Utils.toDate(index));
                long offset = index - beginValidRange;
                // Offset index by interval
                if (index > beginValidRange && (days % interval == 0)) {
                    Event eventOffset = new Event();
                    eventOffset.startDay = event.startDay + (int) offset;
                    eventOffset.endDay = event.endDay + (int) offset;
                    eventOffset.startMillis = event.startMillis + 86400000L * offset;
                    eventOffset.endMillis = offset * 86400000L + event.endMillis;
                    copyEventFields(event, eventOffset);
                    // Before returning the event, scan the exceptions and if the event should not be shown change it 
                    
                    if (ExceptionEventManager.applyException(eventOffset, exceptions, calendar)) {
                        eventOffsets.add(eventOffset);
                    }
                }
                index++;
            }
        } catch (ParseException e) {
            // Stop expanding; keep the occurrences found so far
        } catch (UnavailableStorageException ex) {
            // Stop expanding; keep the occurrences found so far
        }
        return eventOffsets;
    }
    
    /**
     * Expands a monthly rule tied to a weekday in the nth week; both weekOfMonth and dayOfWeek
     * must be set, otherwise no copies are made.
     */
    private static List<Event> getMonthlyByWeekOccurrences(Event event, 
            Recurrence recurrence, int beginValidRange, int endValidRange, 
            int beginLocalRange, int endLocalRange,
            List<com.melletix.k9.mail.store.exchange.data.Exception> exceptions, Calendar calendar) {
        List<Event> eventOffsets = new ArrayList<Event>(); 
        // =========== CHECKS + INITIALISATION =========== 
        // ----------- Interval
        int interval;
        if (recurrence.getInterval() > 0) {
            interval = recurrence.getInterval();
        } else {
            interval = 1;;
        }
        // ----------- Week of month
        int weekOfMonth = recurrence.getWeekOfMonth();
        boolean limitedOnWeekOfMonth = (weekOfMonth > 0);
        // ----------- Day of week
        int dayOfWeek = recurrence.getDayOfWeek();
        boolean limitedOnDayOfWeek = (dayOfWeek > 0);
        if (!limitedOnWeekOfMonth || !limitedOnDayOfWeek) {
            return eventOffsets;
        }
        try {
            // day of the week
            int[] daysOfWeek = null;
            // Always true here because of the early return above.
            if (limitedOnDayOfWeek) {
                daysOfWeek = EasUtils.toWeekdayBits(dayOfWeek);
            }
            // ----------- Occurrences
            int occurrences = recurrence.getOccurrences();
            // Upper bound that treats each month as 31 days, as in the monthly-by-day case.
            int validRangeEndByOccurence = beginValidRange + (occurrences - 1) * interval * 31;
            boolean inifiniteRange = occurrences > 0 ? false : true;
            
            // initial events for correct display in the local range 
            long index = Math.max(beginLocalRange, beginValidRange);
            long largestIndex = Math.min(endLocalRange, endValidRange);
            // An original that is not on a chosen weekday in the chosen week of the month is
            // marked for removal from the caller's set.
            if (limitedOnWeekOfMonth && limitedOnDayOfWeek &&
                    (!EasUtils.matchesWeekdays(event.startDay, daysOfWeek) || !EasUtils.isNthWeekOfMonth(event.startDay, weekOfMonth))) {
                eventsToRemove.add(event);
            }
            while (index <= largestIndex && (inifiniteRange || index <= validRangeEndByOccurence)) {
                // Do nothing if this day doesn't match the weekday
                if (limitedOnWeekOfMonth && limitedOnDayOfWeek &&
                        (!EasUtils.matchesWeekdays(index, daysOfWeek) || !EasUtils.isNthWeekOfMonth(index, weekOfMonth))) {
                    index++;
                    continue;
                }
                
                // Offset index by interval
                int days = EasUtils.monthsBetween(Utils.toDate(beginValidRange), Utils.toDate(index));
                long offset = index - beginValidRange;
                // Differences are fine, interval is fine
                if (index > beginValidRange && (days % interval == 0)) {
                    Event eventOffset = new Event();
                    eventOffset.startDay = event.startDay + (int) offset;
                    eventOffset.endDay = event.endDay + (int) offset;
                    eventOffset.startMillis = event.startMillis + 86400000L * offset;
                    eventOffset.endMillis = offset * 86400000L + event.endMillis;
                    copyEventFields(event, eventOffset);
                    // Before returning the event, scan the exceptions and if the event should not be shown change it 
                    if (ExceptionEventManager.applyException(eventOffset, exceptions, calendar)) {
                        eventOffsets.add(eventOffset);
                    }
                }
                index++;
            }
        } catch (ParseException e) {
            // Stop expanding; keep the occurrences found so far
        } catch (UnavailableStorageException ex) {
            // Stop expanding; keep the occurrences found so far
        }
        return eventOffsets;
    }
    

    /**
     * Expands a yearly rule on a fixed day of a fixed month; both must be set, otherwise no copies
     * are made.
     */
    private static List<Event> getYearlyByDayOccurrences(Event event, 
            Recurrence recurrence, int beginValidRange, int endValidRange, 
            int beginLocalRange, int endLocalRange,
            List<com.melletix.k9.mail.store.exchange.data.Exception> exceptions, Calendar calendar) {
        List<Event> eventOffsets = new ArrayList<Event>(); 
        // =========== CHECKS + INITIALISATION =========== 
        // ----------- Interval
        int interval;
        if (recurrence.getInterval() > 0) {
            interval = recurrence.getInterval();
        } else {
            interval = 1;
        }
        // ----------- Day of month
        int dayOfMonth = recurrence.getDayOfMonth();
        boolean limitedOnDaysOfMonth = (dayOfMonth > 0) ? true : false;
        // ----------- Month of year
        int monthOfYear = recurrence.getMonthOfYear();
        boolean limitedOnMonthOfYear = (monthOfYear > 0) ? true : false;
        if (!limitedOnDaysOfMonth || !limitedOnMonthOfYear) {
            return eventOffsets;
        }
        try {
            // ----------- Occurrences
            int occurrences = recurrence.getOccurrences();
            // Upper bound that treats each year as 366 days: occurrences 2 and interval 1 give
            // start + 366.
            int validRangeEndByOccurence = beginValidRange + (occurrences - 1) * interval * 366;
            boolean inifiniteRange = occurrences > 0 ? false : true;
            
            // initial events for correct display in the local range 
            long index = Math.max(beginLocalRange, beginValidRange);
            long largestIndex = Math.min(endLocalRange, endValidRange);
            // An original outside the chosen day and month is marked for removal from the caller's
            // set.
            if (limitedOnDaysOfMonth && limitedOnMonthOfYear &&
                    (!EasUtils.isDayOfMonth(event.startDay, dayOfMonth) || !EasUtils.isMonth(event.startDay, monthOfYear) )) {
                eventsToRemove.add(event);
            }
            while (index <= largestIndex && (inifiniteRange || index <= validRangeEndByOccurence)) {
                // Do nothing if this day doesn't match the day of the month and the month
                if (limitedOnDaysOfMonth && limitedOnMonthOfYear &&
                        (!EasUtils.isDayOfMonth(index, dayOfMonth) || !EasUtils.isMonth(index, monthOfYear))) {
                    index++;
                    continue;
                }
                
                // Offset index by interval
                int days = EasUtils.yearsBetween(Utils.toDate(beginValidRange), Utils.toDate(index));
                long offset = index - beginValidRange;
                // Differences are fine, interval is fine
                if (index > beginValidRange && (days % interval == 0)) {
                    Event eventOffset = new Event();
                    eventOffset.startDay = event.startDay + (int) offset;
                    eventOffset.endDay = event.endDay + (int) offset;
                    eventOffset.startMillis = event.startMillis + 86400000L * offset;
                    eventOffset.endMillis = offset * 86400000L + event.endMillis;
                    copyEventFields(event, eventOffset);
                    // Before returning the event, scan the exceptions and if the event should not be shown change it 
                    if (ExceptionEventManager.applyException(eventOffset, exceptions, calendar)) {
                        eventOffsets.add(eventOffset);
                    }
                }
                index++;
            }
        } catch (ParseException e) {
            // Stop expanding; keep the occurrences found so far
        } catch (UnavailableStorageException ex) {
            // Stop expanding; keep the occurrences found so far
        }
        return eventOffsets;
    }
    
    /**
     * Expands a yearly rule on a weekday in the nth week of one month; week, weekday and month
     * must all be set, otherwise no copies are made.
     */
    private static List<Event> getYearlyByWeekOccurrences(Event event, 
            Recurrence recurrence, int beginValidRange, int endValidRange, 
            int beginLocalRange, int endLocalRange,
            List<com.melletix.k9.mail.store.exchange.data.Exception> exceptions, Calendar calendar) {
        List<Event> eventOffsets = new ArrayList<Event>(); 
        // =========== CHECKS + INITIALISATION =========== 
        // ----------- Interval
        int interval;
        if (recurrence.getInterval() > 0) {
            interval = recurrence.getInterval();
        } else {
            interval = 1;
        }
        // ----------- Week of month
        int weekOfMonth = recurrence.getWeekOfMonth();
        boolean limitedOnWeekOfMonth = (weekOfMonth > 0) ? true : false;
        // ----------- Day of the week
        int dayOfWeek = recurrence.getDayOfWeek();
        boolean limitedOnDayOfWeek = (dayOfWeek > 0) ? true : false;
        // ----------- Month of year
        int monthOfYear = recurrence.getMonthOfYear();
        boolean limitedOnMonthOfYear = (monthOfYear > 0) ? true : false;
        if (!limitedOnWeekOfMonth || !limitedOnDayOfWeek || !limitedOnMonthOfYear) {
            return eventOffsets;
        }
        try {
            int[] daysOfWeek = null;
            // Always true here because of the early return above.
            if (limitedOnDayOfWeek) {
                daysOfWeek = EasUtils.toWeekdayBits(dayOfWeek);
            }
            // ----------- Occurrences
            int occurrences = recurrence.getOccurrences();
            // Upper bound that treats each year as 366 days, as in the yearly-by-day case.
            int validRangeEndByOccurence = beginValidRange + (occurrences - 1) * interval * 366;
            boolean inifiniteRange = occurrences > 0 ? false : true;
            
            // initial events for correct display in the local range 
            long index = Math.max(beginLocalRange, beginValidRange);
            long largestIndex = Math.min(endLocalRange, endValidRange);
            // An original that misses the weekday, the week of the month or the month is marked
            // for removal from the caller's set.
            if (limitedOnWeekOfMonth && limitedOnDayOfWeek && limitedOnMonthOfYear &&
                    (!EasUtils.matchesWeekdays(event.startDay, daysOfWeek) || !EasUtils.isNthWeekOfMonth( event.startDay, weekOfMonth)
                            || !EasUtils.isMonth(event.startDay, monthOfYear) )) {
                eventsToRemove.add(event);
            }
            while (index <= largestIndex && (inifiniteRange || index <= validRangeEndByOccurence)) {
                // Do nothing if this day doesn't match the weekday, week of month and month
                if (limitedOnWeekOfMonth && limitedOnDayOfWeek && limitedOnMonthOfYear &&
                        (!EasUtils.matchesWeekdays(index, daysOfWeek) || !EasUtils.isNthWeekOfMonth( index, weekOfMonth)
                        || !EasUtils.isMonth(index, monthOfYear) )) {
                    index++;
                    continue;
                }
                // Offset index by interval
                int days = EasUtils.yearsBetween(Utils.toDate(beginValidRange), Utils.toDate(index));
                long offset = index - beginValidRange;
                // check if we have difference and check if interval is fine
                if (index > beginValidRange && (days % interval == 0)) {
                    // The event has actually some offset, copy the event
                    Event eventOffset = new Event();
                    eventOffset.startDay = event.startDay + (int) offset;
                    eventOffset.endDay = event.endDay + (int) offset;
                    eventOffset.startMillis = event.startMillis + 86400000L * offset;
                    eventOffset.endMillis = offset * 86400000L + event.endMillis;
                    copyEventFields(event, eventOffset);
                    // Before returning the event, scan the exceptions and if the event should not be shown change it 
                    if (ExceptionEventManager.applyException(eventOffset, exceptions, calendar)) {
                        eventOffsets.add(eventOffset);
                    }
                }
                index++;
            }
        } catch (ParseException e) {
            // Stop expanding; keep the occurrences found so far
        } catch (UnavailableStorageException ex) {
            // Stop expanding; keep the occurrences found so far
        }
        return eventOffsets;
    }
    
    /**
     * Copies every shown field except startDay, endDay, startMillis and endMillis, which callers
     * set themselves. The id is shared with the original.
     */
    private static void copyEventFields(Event event, Event eventOffset) {
        eventOffset.startTime = event.startTime;
        eventOffset.endTime = event.endTime;
        eventOffset.id = event.id;
        eventOffset.color = event.color;
        eventOffset.title = event.title;
        eventOffset.location = event.location;
        eventOffset.accountId = event.accountId;
        eventOffset.calenarId = event.calenarId;
        eventOffset.isRepeating = event.isRepeating;
        eventOffset.hasAlarm = event.hasAlarm;
        eventOffset.allDay = event.allDay;
        eventOffset.organizer = event.organizer;
        eventOffset.exceptionStart = event.exceptionStart;
    }
}
