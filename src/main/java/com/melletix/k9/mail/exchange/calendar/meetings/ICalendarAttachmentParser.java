/*
 * Turns a parsed iCalendar event and the message that carried it into the Exchange Calendar
 * record: organizer, subject, times, body, attendees, recurrence, sensitivity and busy status.
 * toCalendar does all the mapping. Its three private helpers serve only the recurrence part.
 * toDayBitmask sums BYDAY weekdays into a mask, toWeekOfMonth picks the week ordinal, and
 * startField supplies the day or month from the start date when the rule leaves them out.
 */
package com.melletix.k9.mail.exchange.calendar.meetings;

import biweekly.component.VEvent;
import biweekly.parameter.Role;
import biweekly.property.Attendee;
import biweekly.property.RecurrenceRule;
import biweekly.util.Recurrence;

import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.store.exchange.data.Calendar;

public class ICalendarAttachmentParser {
    /**
     * Absent summary, location or description become empty strings. The start date is read
     * without a null check; a missing end date is taken from the duration, else the start.
     */
    public static Calendar toCalendar(VEvent event, IMessage meetingMessage) {
        Calendar calendar = new Calendar();

        // The organizer's common name is preferred; without an organizer, the first From address
        // stands in as the name, and with no sender at all the name is empty.
        if (event.getOrganizer() != null) {
            calendar.setOrganizerName(event.getOrganizer().getCommonName());
        } else {
            if (meetingMessage.getFrom().length > 0) {
                calendar.setOrganizerName(meetingMessage.getFrom()[0].getAddress());
            } else {
                calendar.setOrganizerName("");
            }
        }

        if (meetingMessage.getFrom() != null) {
            // The organizer email always comes from the first From address, even when the event
            // names an organizer.
            calendar.setOrganizerEmail(meetingMessage.getFrom().length > 0 ? meetingMessage.getFrom()[0].getAddress() : "");
        }

        calendar.setSubject(event.getSummary() != null ? event.getSummary().getValue() : "");
        calendar.setLocation(event.getLocation() != null ? event.getLocation().getValue() : "");
        calendar.setStartTime(event.getDateStart().getValue());
        // End time comes from DTEND, else from start plus DURATION (a 10:00 start with PT1H gives
        // 11:00), else it equals the start, giving a zero-length meeting.
        calendar.setEndTime(event.getDateEnd() != null ? event.getDateEnd().getValue()
                : event.getDuration() != null ? event.getDuration().getValue().add(event.getDateStart().getValue())
                : event.getDateStart().getValue());
        calendar.setBody(event.getDescription() != null ? event.getDescription().getValue() : "");
        for (Attendee eAttendee : event.getAttendees()) {
            com.melletix.k9.mail.store.exchange.data.Attendee attendee = new com.melletix.k9.mail.store.exchange.data.Attendee();
            attendee.setName(eAttendee.getCommonName());
            attendee.setEmail(eAttendee.getValue().split(":")[1]);
            // Required maps to 1 and optional to 2. Any other role, such as chair, maps to 3. With
            // no role given, the attendee counts as required (1).
            if (eAttendee.getRole() != null) {
                if (eAttendee.getRole().equals(Role.REQ_PARTICIPANT)) {
                    attendee.setAttendeeType(1);
                } else if (eAttendee.getRole().equals(Role.OPT_PARTICIPANT)) {
                    attendee.setAttendeeType(2);
                } else {
                    attendee.setAttendeeType(3);
                }
            } else {
                attendee.setAttendeeType(1);
            }

            calendar.getCalendarAttendees().add(attendee);
        }

        RecurrenceRule rrule = event.getRecurrenceRule();
        if (rrule != null) {
            Recurrence eRecurrence = rrule.getValue();
            com.melletix.k9.mail.store.exchange.data.Recurrence recurrence = new com.melletix.k9.mail.store.exchange.data.Recurrence();
            // A supported frequency keeps id 1, and the default branch below resets it to -1 along
            // with the type.
            recurrence.setRecurrenceId(1L);
            // Type codes: daily 0, weekly 1, monthly on a day number 2, monthly on an nth weekday
            // 3, yearly on a date 5, yearly on an nth weekday 6, anything else -1.
            switch (eRecurrence.getFrequency()) {
                case DAILY:
                    recurrence.setType(0);
                    recurrence.setInterval(eRecurrence.getInterval());
                    break;
                case WEEKLY:
                    recurrence.setType(1);
                    recurrence.setInterval(eRecurrence.getInterval());
                    // Each weekday adds its own bit, so BYDAY=MO,WE,FR gives 2 + 8 + 32 = 42.
                    int dayMask = 0;
                    for (Recurrence.DayOfWeek day : eRecurrence.getByDay()) {
                        dayMask += toDayBitmask(day);
                    }
                    recurrence.setDayOfWeek(dayMask);
                    break;
                case MONTHLY:
                    recurrence.setInterval(eRecurrence.getInterval());
                    dayMask = 0;
                    for (Recurrence.DayOfWeek day : eRecurrence.getByDay()) {
                        dayMask += toDayBitmask(day);
                    }
                    // With no BYDAY, the rule repeats on a fixed day number: the first BYMONTHDAY
                    // if present, else the start date's day of month.
                    if (dayMask == 0) {
                        recurrence.setType(2);
                        recurrence.setDayOfMonth(eRecurrence.getByMonthDay().isEmpty()
                                ? startField(event, java.util.Calendar.DAY_OF_MONTH) : eRecurrence.getByMonthDay().get(0));
                    } else {
                        recurrence.setType(3);
                        // the last week (-1) is stored as week 5
                        int weekOfMonth = toWeekOfMonth(eRecurrence);
                        recurrence.setWeekOfMonth(weekOfMonth);
                        recurrence.setDayOfWeek(dayMask);
                    }
                    break;
                case YEARLY:
                    // Unlike the daily, weekly and monthly cases, no interval is copied for yearly
                    // rules.
                    dayMask = 0;
                    for (Recurrence.DayOfWeek day : eRecurrence.getByDay()) {
                        dayMask += toDayBitmask(day);
                    }
                    if (dayMask == 0) {
                        recurrence.setType(5);
                        recurrence.setDayOfMonth(eRecurrence.getByMonthDay().isEmpty()
                                ? startField(event, java.util.Calendar.DAY_OF_MONTH) : eRecurrence.getByMonthDay().get(0));
                        // java.util.Calendar months run 0 to 11, so one is added; a March start
                        // gives 2 + 1 = 3.
                        recurrence.setMonthOfYear(eRecurrence.getByMonth().isEmpty()
                                ? startField(event, java.util.Calendar.MONTH) + 1 : eRecurrence.getByMonth().get(0));
                    } else {
                        recurrence.setType(6);
                        int weekOfMonth = toWeekOfMonth(eRecurrence);
                        recurrence.setWeekOfMonth(weekOfMonth);
                        recurrence.setDayOfWeek(dayMask);
                        recurrence.setMonthOfYear(eRecurrence.getByMonth().get(0));
                    }
                    break;
                default:
                    recurrence.setRecurrenceId(-1L);
                    recurrence.setType(-1);
            }
            // COUNT takes precedence over UNTIL. A rule with neither leaves both unset.
            if (eRecurrence.getCount() != null && eRecurrence.getCount() > 0) {
                recurrence.setOccurrences(eRecurrence.getCount());
            } else if (eRecurrence.getUntil() != null) {
                recurrence.setUntil(eRecurrence.getUntil());
            }

            calendar.setRecurrence(recurrence);
        }

        // Public maps to 0, private to 2 and confidential to 3. Any other classification, or none,
        // leaves sensitivity unset.
        if (event.getClassification() != null) {
            if (event.getClassification().isPublic()) {
                calendar.setSensitivity(0);
            } else if (event.getClassification().isPrivate()) {
                calendar.setSensitivity(2);
            } else if (event.getClassification().isConfidential()) {
                calendar.setSensitivity(3);
            }
        }

        // Busy status is 2 for every converted event, whatever the event itself declares.
        calendar.setBusyStatus(2);

        return calendar;
    }

    // Week of the month from the week-number part, else from the first weekday prefix; the last
    // week (-1) is stored as week 5
    private static int toWeekOfMonth(Recurrence r) {
        // The first BYWEEKNO value wins; otherwise the prefix of the first BYDAY entry is used, so
        // BYDAY=2TU gives 2.
        Integer week = r.getByWeekNo().isEmpty() ? r.getByDayPrefixes().get(0) : r.getByWeekNo().get(0);
        return week == -1 ? 5 : week;
    }

    // The given calendar field of the event's start date
    private static int startField(VEvent event, int field) {
        // getInstance uses the device's default time zone, so the returned day or month follows
        // that zone, not the event's.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTime(event.getDateStart().getValue());
        return c.get(field);
    }

    // Bit flag of the given day, Sunday being the lowest bit
    private static int toDayBitmask(Recurrence.DayOfWeek day) {
        switch (day) {
            case SUNDAY:
                return 1;
            case MONDAY:
                return 2;
            case TUESDAY:
                return 4;
            case WEDNESDAY:
                return 8;
            case THURSDAY:
                return 16;
            case FRIDAY:
                return 32;
            case SATURDAY:
                return 64;
            default:
                return 0;
        }
    }
}
