/*
 * Converts between Dates and two date strings, an ISO form with milliseconds and a compact form,
 * read and written in GMT unless a zone is passed; parseDate picks the parser by looking at the
 * string. Julian day numbers come from toJulianDay using the local offset. matchesWeekdays,
 * isDayOfMonth, isNthWeekOfMonth and isMonth turn those numbers back into Dates through
 * Utils.julianDayToDate and test calendar fields in the default zone. toWeekdayBits expands a
 * Sunday-first bitmask into the 0/1 array that matchesWeekdays and the counters read, and the
 * between methods count whole days, weeks, months or years.
 */
package com.melletix.k9.mail.exchange;

import android.text.format.Time;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.exchange.calendar.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class EasUtils {

    public static Date parseIsoDate(String isoDate) throws ParseException {
        // Each call builds its own formatter because SimpleDateFormat is not thread-safe; the
        // pattern requires three millisecond digits and a literal Z, so a value without
        // milliseconds throws ParseException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.parse(isoDate);
    }

    public static String formatIsoDate(Date date) throws ParseException{
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        spf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return spf.format(date);
    }

    public static String formatIsoDateUtc(Date date) throws ParseException{
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // UTC and GMT both have zero offset, so this gives the same text as formatIsoDate.
        spf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return spf.format(date);
    }

    public static Date parseIsoDateLocal(String isoDate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date parsed = sdf.parse(isoDate);
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getDisplayName()));
        cal.setTime(parsed);
        return cal.getTime();
    }

    /**
     * Reads either form the server sends: ISO ("2026-12-17T05:00:00.000Z", tasks and notes) or
     * compact ("20261217T050000Z", calendar).
     */
    public static Date parseDate(String date) throws ParseException {
        // Only a '-' after index 0 selects the ISO parser; with no '-' indexOf gives -1, and the
        // compact parser runs.
        return date.indexOf('-') > 0 ? parseIsoDateLocal(date) : parseCompactDate(date);
    }

    /**
     * The ISO form in GMT.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        spf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return spf.format(date);
    }

    public static String formatCompactDate(Date date) {
        // Seconds are the smallest field, so the milliseconds of date are dropped, not rounded.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sf.format(date);
    }

    public static String formatCompactDateInZone(Date date, TimeZone zone) {
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        // The trailing Z is a quoted literal, so it is written whatever zone is passed; only the
        // digits follow zone.
        sf.setTimeZone(zone);
        return sf.format(date);
    }

    public static Date parseCompactDate(String compactDate) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date parsed = sdf.parse(compactDate);
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(Calendar.getInstance().getTimeZone().getDisplayName()));
        cal.setTime(parsed);
        return cal.getTime();
    }

    public static boolean isTooManyRequestsStatus(int status) {
        // Only these four codes match; 141 lies between them but returns false.
        return status == 142 || status == 143
                || status == 144 || status == 140;
    }

    public static Date startOfDay(Date date) {
        // Uses the default zone, so the result is local midnight, not GMT midnight.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    public static Account findAccount(String uuid) {
        return Preferences.getPreferences(K9.app).getAccount(uuid);
    }

    public static int toJulianDay(Date date) {
        int julianDay = 0;
        if (date != null) {
            long timeMillis = date.getTime();
            Calendar cal = Calendar.getInstance();
            TimeZone localTimeZone = TimeZone.getDefault();
            cal.setTimeZone(localTimeZone);
            cal.setTimeInMillis(timeMillis);
            // Takes the offset at this instant, so daylight saving counts, and converts it to
            // seconds for Time.getJulianDay. At UTC+2, 7200000 ms becomes 7200, and 23:00 UTC
            // falls on the next local day. A null date yields 0.
            int offset = localTimeZone.getOffset(date.getTime());
            long gmtoff = TimeUnit.MILLISECONDS.toSeconds(offset);
            julianDay = Time.getJulianDay(date.getTime(), gmtoff);
        }
        return julianDay;
    }

    public static int toJulianDayDefaultZone(Date date) {
        // Gives the same result as toJulianDay, including 0 for null.
        TimeZone localTimeZone = TimeZone.getDefault();
        int julianDay = 0;
        if (date != null) {
            int offset = localTimeZone.getOffset(date.getTime());
            long gmtoff = TimeUnit.MILLISECONDS.toSeconds(offset);
            julianDay = Time.getJulianDay(date.getTime(), gmtoff);
        }
        return julianDay;
    }

    public static boolean matchesWeekdays(long julianDay, int[] weekdayBits) {
        double julianDayValue = julianDay;
        try {
            Date date = Utils.julianDayToDate(julianDayValue);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so dsb - 1 indexes the
            // Sunday-first array; weekdayBits needs seven entries.
            int dsb = cal.get(Calendar.DAY_OF_WEEK);
            return weekdayBits[dsb - 1] == 1;
        } catch (ParseException e) {
            // A failed conversion is logged and the day counts as not matching.
            MLog.error("TAG", "Julian day conversion exception");
        }
        return false;
    }

    public static boolean isDayOfMonth(long julianDay, int dayOfMonth) throws ParseException {
        Date date = Utils.julianDayToDate(julianDay);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dom = cal.get(Calendar.DAY_OF_MONTH);
        return dom == dayOfMonth;
    }

    public static boolean isNthWeekOfMonth(long julianDay, int week) throws ParseException {
        boolean not = false;
        Date date = Utils.julianDayToDate(julianDay);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For weeks 1 to 4, the day is in week n when n-1 weeks earlier is still in this month and
        // n weeks earlier is not. Example: the 10th with week 2 goes back 7 days to the 3rd, same
        // month, and 14 days to the previous month, so the result is true.
        if (week < 5) {
            Calendar nthWeek = Calendar.getInstance();
            nthWeek.setTimeInMillis(cal.getTimeInMillis() - (604800000L * week - 604800000L));
            Calendar mthWeekPrevious = Calendar.getInstance();
            mthWeekPrevious.setTimeInMillis(cal.getTimeInMillis() - 604800000L * week);
            int action = cal.get(Calendar.MONTH);
            not = action == nthWeek.get(Calendar.MONTH) && action != mthWeekPrevious.get(Calendar.MONTH);
        } else {
            Calendar mthWeekNext = Calendar.getInstance();
            mthWeekNext.setTimeInMillis(cal.getTimeInMillis() + 604800000L);
            int action = cal.get(Calendar.MONTH);
            not = action != mthWeekNext.get(Calendar.MONTH);
        }
        return not;
    }

    public static boolean isMonth(long julianDay, int month) throws ParseException {
        Date date = Utils.julianDayToDate(julianDay);
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int action = cal.get(Calendar.MONTH);
        // MONTH is 0-based, so callers pass 1 for January through 12 for December.
        return (action + 1) == month;
    }

    /**
     * Bit i stands for day i counted from Sunday, matching DAY_OF_WEEK - 1.
     */
    private static final int[] weekBits = { 0x01, 0x02, 0x04, 0x08, 0x10, 0x20, 0x40 };

    // Splits a day-of-week bitmask into one 0/1 flag per day, Sunday first.
    public static int[] toWeekdayBits(int weekday) {
        int digit = 7;
        int[] dayBits = new int[digit];
        Arrays.fill(dayBits, 0);
        int local = weekday;
        // Walks from the Saturday bit down, subtracting each bit it finds. Example: 65 sets index
        // 6 (64) and leaves 1, then sets index 0, giving [1,0,0,0,0,0,1]; for 0 nothing is set and
        // the loop stops after one pass.
        for (int i = digit - 1; i >= 0; i--) {
            if (Math.floor(local / weekBits[i]) >= 1) {
                dayBits[i] = 1;
                local = local - weekBits[i];
            }
            if (local == 0) {
                break;
            }
        }
        return dayBits;
    }

    public static int countSetBits(int[] bits) {
        // Only entries equal to exactly 1 are counted.
        int count = 0;
        for (int bit : bits) {
            if (bit == 1) {
                count++;
            }
        }
        return count;
    }

    public static int countSetBitsFrom(int[] bits, int start) {
        int count = 0;
        // start is 1-based: 1 counts the whole array and 3 begins at index 2; 0 would read index
        // -1 and throw.
        for (int i = start - 1; i < bits.length; i++) {
            if (bits[i] == 1) {
                count++;
            }
        }
        return count;
    }

    public static int countLeadingZeros(int[] bits) {
        int zeroCount = 0, i = 0;
        // Stops at the first nonzero entry, so [0,0,1] gives 2; an all-zero array gives its
        // length.
        while (i < bits.length) {
            if (bits[i++] == 0) {
                zeroCount++;
            } else {
                break;
            }
        }
        return zeroCount;
    }

    public static int daysBetween(Date from, Date to) {
        Calendar fromCal = Calendar.getInstance();
        // Subtracting the remainder clears the milliseconds, which the field sets below leave
        // alone, so both sides land exactly on local midnight.
        fromCal.setTimeInMillis(from.getTime() - from.getTime()%1000L);
        fromCal.set(Calendar.HOUR_OF_DAY, 0);
        fromCal.set(Calendar.MINUTE, 0);
        fromCal.set(Calendar.SECOND, 0);
        Calendar toCal = Calendar.getInstance();
        toCal.setTimeInMillis(to.getTime() - to.getTime() % 1000L);
        toCal.set(Calendar.HOUR_OF_DAY, 0);
        toCal.set(Calendar.MINUTE, 0);
        toCal.set(Calendar.SECOND, 0);

        // Rounding keeps a 23- or 25-hour daylight saving day counted as one day; a to before from
        // gives a negative count.
        return (int) Math.round((toCal.getTimeInMillis() - fromCal.getTimeInMillis()) / 86400000.0);
    }

    public static int weeksBetween(Date from, Date to) {
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTimeInMillis(from.getTime() - from.getTime() % 1000L);
        fromCal.set(Calendar.HOUR_OF_DAY, 0);
        fromCal.set(Calendar.MINUTE, 0);
        fromCal.set(Calendar.SECOND, 0);
        // Moves back DAY_OF_WEEK days: Sunday (1) moves one day and Saturday (7) moves seven, so
        // every day of a Sunday-to-Saturday week lands on the same Saturday.
        fromCal.setTimeInMillis(fromCal.getTimeInMillis() - (long)86400000*fromCal.get(Calendar.DAY_OF_WEEK));
        Calendar toCal = Calendar.getInstance();
        toCal.setTimeInMillis(to.getTime() - to.getTime() % 1000L);
        toCal.set(Calendar.HOUR_OF_DAY, 0);
        toCal.set(Calendar.MINUTE, 0);
        toCal.set(Calendar.SECOND, 0);
        toCal.setTimeInMillis(toCal.getTimeInMillis() - (long)86400000*toCal.get(Calendar.DAY_OF_WEEK));

        // Example: a Tuesday and the Monday six days later map to Saturdays seven days apart, so
        // the result is 1.
        return (int) Math.round((toCal.getTimeInMillis() - fromCal.getTimeInMillis()) / 604800000.0);
    }

    public static int monthsBetween(Date from, Date to) {
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(from);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(to);

        int year1 = fromCal.get(Calendar.YEAR);
        int year2 = toCal.get(Calendar.YEAR);
        int month1 = fromCal.get(Calendar.MONTH);
        int month2 = toCal.get(Calendar.MONTH);
        // Day fields are ignored: the 31st of one month to the 1st of the next gives 1, and the
        // reverse order gives -1.
        return ((year2-year1)*12 + month2) - month1;
    }

    public static int yearsBetween(Date from, Date to) {
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(from);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(to);

        int year1 = fromCal.get(Calendar.YEAR);
        int year2 = toCal.get(Calendar.YEAR);

        // Only year fields are compared, so the last day of one year to the first day of the next
        // gives 1.
        return year2-year1;
    }
}
