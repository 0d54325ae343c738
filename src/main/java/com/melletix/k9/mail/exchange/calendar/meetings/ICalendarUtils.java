/*
 * Shared constants for the RSVP parameter name and its true/false values.
 */
package com.melletix.k9.mail.exchange.calendar.meetings;

public class ICalendarUtils {
    public static final Object RSVP_KEY = "RSVP";
    public static final Object TRUE_VALUE = "TRUE";
    public static final Object FALSE_VALUE = "FALSE";
}
