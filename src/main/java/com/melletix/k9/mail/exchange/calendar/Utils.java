package com.melletix.k9.mail.exchange.calendar;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.format.Time;
import android.util.Base64;

import java.text.ParseException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Calendar helpers: Julian day numbers (as android.text.format.Time counts them), the Exchange
 * time zone blob, and item uids.
 */
public class Utils {

    /** The Julian day of 1970-01-01. */
    private static final int EPOCH_JULIAN_DAY = 2440588;

    /**
     * Local midnight of the given Julian day; a fraction is dropped.
     */
    public static Date julianDayToDate(double julianDay) throws ParseException {
        LocalDate day = LocalDate.ofEpochDay((long) julianDay - EPOCH_JULIAN_DAY);
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static Date toDate(double julianDay) throws ParseException {
        return julianDayToDate(julianDay);
    }

    public static Date dateFromDay(int julianDay) throws ParseException {
        return julianDayToDate(julianDay);
    }

    /**
     * The zone the calendar views show: the device's. The callback is for a later change of it,
     * which the app never makes.
     */
    public static String getTimeZone(Context context, Runnable callback) {
        return TimeZone.getDefault().getID();
    }

    public static boolean getConfigBool(Context context, int key) {
        return context.getResources().getBoolean(key);
    }

    /** Runs the runnable at the next midnight in the zone, replacing an earlier request. */
    public static void setMidnightUpdater(Handler handler, Runnable runnable, String timezone) {
        if (handler == null || runnable == null || timezone == null) {
            return;
        }
        handler.removeCallbacks(runnable);
        ZoneId zone = ZoneId.of(timezone);
        long now = System.currentTimeMillis();
        long midnight = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli();
        handler.postDelayed(runnable, midnight - now + 1000);
    }

    public static void resetMidnightUpdater(Handler handler, Runnable runnable) {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * All-day events are stored at UTC midnight; this gives the same date and time of day in the
     * zone, using recycle as scratch.
     */
    public static long convertAllDayUtcToLocal(Time recycle, long utcTime, String timezone) {
        if (recycle == null) {
            recycle = new Time();
        }
        recycle.timezone = Time.TIMEZONE_UTC;
        recycle.set(utcTime);
        recycle.timezone = timezone;
        return recycle.normalize(true);
    }

    /** A calendar color as drawn: more saturated and a little darker. */
    public static int getDisplayColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * 1.3f, 1.0f);
        hsv[2] = hsv[2] * 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /** A paler form of the color, for events drawn dimmed. */
    public static int getDimmedColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[1] = hsv[1] * 0.5f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Whole days from the due date to today in the device's zone; 0 or less when not yet late.
     */
    public static int getOverdueDays(Date dueDate) {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate due = dueDate.toInstant().atZone(zone).toLocalDate();
        return (int) (LocalDate.now(zone).toEpochDay() - due.toEpochDay());
    }

    public static String generateUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * The zone as Exchange's base64 TIME_ZONE_INFORMATION (172 bytes, little endian): bias in
     * minutes west of UTC, standard name and date, standard bias, daylight name and date, daylight
     * bias. The transition dates are the rules of the current year, as month, weekday and week of
     * month (5 = last); without daylight saving they stay zero.
     */
    public static String timeZoneToString(TimeZone timeZone) {
        ByteBuffer buffer = ByteBuffer.allocate(172).order(ByteOrder.LITTLE_ENDIAN);
        ZoneRules rules = timeZone.toZoneId().getRules();
        int standardOffset = rules.getStandardOffset(Instant.now()).getTotalSeconds();
        buffer.putInt((int) -TimeUnit.SECONDS.toMinutes(standardOffset));
        ZoneOffsetTransition toStandard = null;
        ZoneOffsetTransition toDaylight = null;
        for (java.time.zone.ZoneOffsetTransitionRule rule : rules.getTransitionRules()) {
            ZoneOffsetTransition t = rule.createTransition(LocalDate.now().getYear());
            if (t.getOffsetAfter().getTotalSeconds() > standardOffset) {
                toDaylight = t;
            } else {
                toStandard = t;
            }
        }
        boolean daylight = toStandard != null && toDaylight != null;
        putName(buffer, timeZone.getDisplayName(false, TimeZone.LONG));
        putDate(buffer, daylight ? toStandard.getDateTimeBefore() : null);
        buffer.putInt(0);
        putName(buffer, timeZone.getDisplayName(true, TimeZone.LONG));
        putDate(buffer, daylight ? toDaylight.getDateTimeBefore() : null);
        buffer.putInt(daylight ? (int) -TimeUnit.SECONDS.toMinutes(
                toDaylight.getOffsetAfter().getTotalSeconds() - standardOffset) : 0);
        return Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
    }

    /** 32 UTF-16LE characters, zero padded. */
    private static void putName(ByteBuffer buffer, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_16LE);
        byte[] field = new byte[64];
        System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, 62));
        buffer.put(field);
    }

    /** SYSTEMTIME with year 0: the rule "weekday number n of the month" at the local time. */
    private static void putDate(ByteBuffer buffer, LocalDateTime at) {
        if (at == null) {
            buffer.put(new byte[16]);
            return;
        }
        int week = (at.getDayOfMonth() - 1) / 7 + 1;
        if (at.getDayOfMonth() + 7 > at.toLocalDate().lengthOfMonth()) {
            week = 5;
        }
        buffer.putShort((short) 0);
        buffer.putShort((short) at.getMonthValue());
        buffer.putShort((short) (at.getDayOfWeek().getValue() % 7));
        buffer.putShort((short) week);
        buffer.putShort((short) at.getHour());
        buffer.putShort((short) at.getMinute());
        buffer.putShort((short) 0);
        buffer.putShort((short) 0);
    }
}
