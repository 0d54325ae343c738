/*
 * Builds Exchange meeting mail as serialized MIME bytes and sends it in the background through the
 * account's Exchange ActiveSync store. Each built message is multipart/alternative: a plain-text
 * part followed by a hand-written iCalendar part whose METHOD is REPLY, REQUEST or CANCEL. The
 * public send methods only pack their arguments into an AsyncTask. The task finds the remote
 * folder matching the local inbox and then either lets that folder answer a received message or
 * calls a build method here and sends the bytes. A response travels as the Response enum, then as
 * the string "1", "2" or "3", and is parsed back into a label inside the response builders, so
 * both mappings must stay in step.
 */
package com.melletix.k9.mail.exchange.calendar.meetings;

import android.app.Activity;
import android.os.AsyncTask;

import biweekly.Biweekly;
import biweekly.component.VEvent;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.EasStore.EasMessageFolder;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Exception;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.entity.ByteArrayEntity;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;

/**
 * Keeps no fields: every method works only from its arguments, from K9.app resources and from the
 * account's stores.
 */
public class MeetingRequestController {

    /**
     * Meeting request type
     */
    public enum Request {
        /**
         * Writes METHOD:REQUEST and a matching method=REQUEST Content-Type parameter, with the
         * subject left unprefixed.
         */
        REQUEST,
        /**
         * Writes METHOD:CANCEL and method=CANCEL, and prefixes the subject and SUMMARY with the
         * cancelled label followed by ": ".
         */
        CANCEL
    }

    /**
     * Meeting response type
     */
    public enum Response {
        /**
         * Sent as "1" by MeetingResponseAsyncTask, which the response builders turn into
         * "Accepted" and PARTSTAT=ACCEPTED.
         */
        ACCEPTED,
        /**
         * Sent as "2", which becomes "Tentative" and PARTSTAT=TENTATIVE.
         */
        TENTATIVE,
        /**
         * Sent as "3", which becomes "Declined" and PARTSTAT=DECLINED.
         */
        DECLINED
    }

    /**
     * Method sends reply for message with response type: accept, tentative or decline.
     * Used when there's only message with meeting request on the bottom and no item in calendar dir
     *
     * @param meetingRequest - {@link com.melletix.k9.mail.store.exchange.data.MeetingRequest} to set meeting request status
     * @param response       response type: accept, tentative or decline
     * @param account        current account
     * @param message        message with meeting request,
     * @param bodyMessage    - message that we want to send in response
     */
    public static void sendResponseForMessage(final MeetingRequest meetingRequest,
                                              final Response response, final Account account,
                                              IMessage message, final String bodyMessage) {
        // The argument order must match the indexes read in sendResponse (0 request, 1 response, 2
        // account, 3 message, 4 calendar, 5 body). Because message is set and calendar is null,
        // the task answers through the remote folder's sendMeetingResponse and deletes nothing
        // locally. The call returns at once and the caller gets no result.
        new MeetingResponseAsyncTask().execute(meetingRequest, response, account, message, null, bodyMessage);
    }

    /**
     * Method sends reply for message with response type: accept, tentative or decline.
     * Used when there's message with meeting request on the bottom and existed item in calendar dir
     *
     * @param meetingRequest  - {@link com.melletix.k9.mail.store.exchange.data.MeetingRequest} to set meeting request status
     * @param response        response type: accept, tentative or decline
     * @param account         current account
     * @param calendar        calendar item to remove from calendar dir
     * @param bodyMessage     message that we want to send in response
     */
    public static void sendResponseForCalendar(final MeetingRequest meetingRequest, final Response response,
                                               final Account account, final Calendar calendar,
                                               final String bodyMessage) {
        // Message is null here, so the task takes its calendar branch. It builds the reply with
        // buildCalendarResponse, and only if sending succeeds does it delete the calendar item
        // locally and through the calendar controller. The meetingRequest argument is passed on
        // but is not read on that branch.
        new MeetingResponseAsyncTask().execute(meetingRequest, response, account, null, calendar, bodyMessage);
    }

    /**
     * Method constructs meeting response message
     */
    public static byte[] buildMessageResponse(final MeetingRequest meetingRequest, final String response,
                                              final Account account, final IMessage message,
                                              final String message_body) throws MessagingException, IOException, ParseException {
        // Stays null unless the parsed code is 1, 2 or 3, which are the only values
        // MeetingResponseAsyncTask produces.
        String string_response = null;
        // Integer.parseInt throws NumberFormatException for a non-numeric string. That exception
        // is unchecked and none of the task's catch blocks handle it.
        switch (Integer.parseInt(response)) {
            case 1:
                string_response = "Accepted";
                break;

            case 3:
                string_response = "Declined";
                break;

            case 2:
                string_response = "Tentative";
                break;
        }
        final MimeMessage reply = new MimeMessage();
        reply.setFrom(new Address(account.getEmail()));
        // The reply goes to the first From address of the original message, so that message needs
        // at least one sender.
        reply.setRecipient(Message.RecipientType.TO, new Address(message.getFrom()[0].getAddress()));
        // For example "Accepted: Weekly sync" when the original subject is "Weekly sync".
        reply.setSubject(string_response + ": " + message.getSubject());
        final TextBody body = new TextBody(message_body);
        final MimeBodyPart bpPlain = new MimeBodyPart(body, "text/plain;charset=utf-8");

        List<Part> viewables = new ArrayList<>();
        List<Part> attaches = new ArrayList<>();
        // Splits the original message into displayable parts and attachments. The invitation is
        // taken from the attachment list, not from the viewables.
        MimeUtility.collectParts(message, viewables, attaches);
        // Takes the first attachment as the iCalendar invitation. With no attachments, get(0)
        // throws IndexOutOfBoundsException before any reply is built.
        InputStream inputStream = attaches.get(0).getBody().getInputStream();
        VEvent event;
        try {
            // Parses the stream with biweekly and keeps only the first event of the first
            // calendar. Times, UID and DTSTAMP below are copied from that event.
            event = Biweekly.parse(inputStream).first().getEvents().get(0);
        } finally {
            // Closed in finally so the attachment stream is released even when parsing throws.
            inputStream.close();
        }

        // iCalendar requires CRLF line endings, so every property line below ends with "\r\n"
        // rather than a bare newline.
        StringBuilder calendarText = new StringBuilder();
        calendarText.append("BEGIN").append(":").append("VCALENDAR").append("\r\n");
        calendarText.append("VERSION").append(":").append("2.0").append("\r\n");
        calendarText.append("METHOD").append(":").append("REPLY").append("\r\n");
        calendarText.append("PRODID").append(":").append("mySecureMail").append("\r\n");
        calendarText.append("BEGIN").append(":").append("VEVENT").append("\r\n");

        // Removing '-' and ':' from the ISO string and keeping 15 characters leaves yyyyMMdd, 'T'
        // and HHmmss: 8 + 1 + 6 = 15. That is the iCalendar basic date-time form. Fractions and
        // zone suffix are cut off, so Z is appended to mark DTSTART and DTEND as UTC.
        calendarText.append("DTSTART").append(":").append(EasUtils.formatIsoDate(event.getDateStart().getValue()).
                replace("-", "").replace(":", "").substring(0, 15)).append("Z").append("\r\n");
        // DTEND gets the same dash and colon removal, 15-character cut and Z suffix as DTSTART.
        calendarText.append("DTEND").append(":").append(EasUtils.formatIsoDate(event.getDateEnd().getValue()).
                replace("-", "").replace(":", "").substring(0, 15)).append("Z").append("\r\n");

        // The participation status is the upper-case label, for example PARTSTAT=DECLINED, and the
        // attendee is the account's own address.
        calendarText.append("ATTENDEE").append(";").append("PARTSTAT").append("=").append(string_response.toUpperCase())
                .append(":").append("MAILTO").append(":").append(account.getEmail()).append("\r\n");
        // The UID is copied unchanged from the invitation so that the organizer's calendar can
        // match this reply to the original event.
        calendarText.append("UID").append(":").append(event.getUid().getValue()).append("\r\n");
        calendarText.append("SUMMARY").append(":").append(string_response).append(": ").append(message.getSubject()).append("\r\n");
        // Same 15-character cut and Z suffix as DTSTART, so DTSTAMP is marked as UTC.
        calendarText.append("DTSTAMP").append(":").append(EasUtils.formatIsoDate(event.getDateTimeStamp().getValue()).
                replace("-", "").replace(":", "").substring(0, 15)).append("Z").append("\r\n");
        // A fixed PRIORITY of 5 is written; nothing from the invitation is read for it.
        calendarText.append("PRIORITY").append(":").append(5).append("\r\n");
        calendarText.append("END").append(":").append("VEVENT").append("\r\n");
        calendarText.append("END").append(":").append("VCALENDAR").append("\r\n");
        final TextBody calendarBody = new TextBody(calendarText.toString());
        final MimeBodyPart bpReply = new MimeBodyPart(calendarBody);
        // Sets the Content-Type of the calendar part to text/calendar with method=REPLY and the
        // file name meeting.ics, matching the METHOD line inside the body.
        bpReply.setHeader(
                "Content-Type",
                "text/calendar;charset=utf-8" + ";"
                        + "name=meeting.ics;method=REPLY");

        // Uses a fixed boundary, NextPart. In multipart/alternative the last part is the preferred
        // one, so the plain text comes first and the calendar data second.
        final MimeMultipart mp = new MimeMultipart("multipart/alternative;boundary=NextPart");
        mp.addBodyPart(bpPlain);
        mp.addBodyPart(bpReply);
        reply.setBody(mp);

        final ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        // The whole MIME message, headers included, is written into memory. The returned bytes are
        // what the send path wraps in a ByteArrayEntity.
        reply.writeTo(byteArrayOut);
        return byteArrayOut.toByteArray();
    }

    /**
     * Method constructs meeting response message
     */
    public static byte[] buildCalendarResponse(final String response, final Account account,
                                               final Calendar calendar, final String message_body)
            throws MessagingException, ParseException, IOException {
        String string_response = null;

        // Uses the same 1/2/3 to label mapping as buildMessageResponse, and needs the same valid
        // codes.
        switch (Integer.parseInt(response)) {
            case 1:
                string_response = "Accepted";
                break;

            case 3:
                string_response = "Declined";
                break;

            case 2:
                string_response = "Tentative";
                break;
        }
        final MimeMessage reply = new MimeMessage();
        reply.setFrom(new Address(account.getEmail()));
        // Unlike the message variant, the reply goes to the organizer address stored on the
        // calendar item, because no original message is available.
        reply.setRecipient(Message.RecipientType.TO, new Address(calendar.getOrganizerEmail()));
        reply.setSubject(string_response + ": " + calendar.getSubject());

        final TextBody body = new TextBody(message_body);
        final MimeBodyPart bpPlain = new MimeBodyPart(body, "text/plain;charset=utf-8");

        StringBuilder calendarText = new StringBuilder();
        calendarText.append("BEGIN").append(":").append("VCALENDAR").append("\r\n");
        calendarText.append("VERSION").append(":").append("2.0").append("\r\n");
        calendarText.append("METHOD").append(":").append("REPLY").append("\r\n");
        calendarText.append("PRODID").append(":").append("mySecureMail").append("\r\n");
        calendarText.append("BEGIN").append(":").append("VEVENT").append("\r\n");

        // Start and end come from the stored calendar item. They get the same ISO-to-basic cut to
        // 15 characters plus Z as in buildMessageResponse.
        calendarText.append("DTSTART").append(":").append(EasUtils.formatIsoDate(calendar.getStartTime()).
                replace("-", "").replace(":", "").substring(0, 15)).append("Z").append("\r\n");
        calendarText.append("DTEND").append(":").append(EasUtils.formatIsoDate(calendar.getEndTime()).
                replace("-", "").replace(":", "").substring(0, 15)).append("Z").append("\r\n");

        calendarText.append("ATTENDEE").append(";").append("PARTSTAT").append("=").append(string_response.toUpperCase())
                .append(":").append("MAILTO").append(":").append(account.getEmail()).append("\r\n");
        // The stored UID links this reply to the organizer's event, just as the parsed UID does in
        // the message variant.
        calendarText.append("UID").append(":").append(calendar.getUID()).append("\r\n");
        calendarText.append("SUMMARY").append(":").append(string_response).append(": ").append(calendar.getSubject()).append("\r\n");
        // DTSTAMP comes from the stored item's own stamp rather than the time the reply is made.
        calendarText.append("DTSTAMP").append(":").append(EasUtils.formatIsoDate(calendar.getDtStamp()).
                replace("-", "").replace(":", "").substring(0, 15)).append("Z").append("\r\n");
        calendarText.append("PRIORITY").append(":").append(5).append("\r\n");
        calendarText.append("END").append(":").append("VEVENT").append("\r\n");
        calendarText.append("END").append(":").append("VCALENDAR").append("\r\n");
        final TextBody calendarBody = new TextBody(calendarText.toString());
        final MimeBodyPart bpReply = new MimeBodyPart(calendarBody);
        bpReply.setHeader(
                "Content-Type",
                "text/calendar;charset=utf-8" + ";"
                        + "name=meeting.ics;method=REPLY");

        final MimeMultipart mp = new MimeMultipart("multipart/alternative;boundary=NextPart");
        mp.addBodyPart(bpPlain);
        mp.addBodyPart(bpReply);
        reply.setBody(mp);

        final ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        reply.writeTo(byteArrayOut);
        return byteArrayOut.toByteArray();
    }

    /**
     * Method sends meeting request or cancellation for the given calendar item
     */
    public static void sendMeetingRequest(final Request request, final Account account, final Calendar calendar) {
        // Arguments must stay in the order sendRequest reads them: request, account, calendar. The
        // caller gets no result from the task.
        new MessageRequestAsyncTask().execute(request, account, calendar);
    }

    /**
     * Method constructs meeting request
     */
    public static byte[] buildMeetingRequest(final Request request, final Account account, final Calendar calendar)
            throws MessagingException, IOException, ParseException {


        // Attendees are sorted into To, Cc and Bcc lists here. The same attendees are walked again
        // below to write ATTENDEE lines.
        List<Address> addressesTo = new ArrayList<>();
        List<Address> addressesCc = new ArrayList<>();
        List<Address> addressesBcc = new ArrayList<>();

        // Attendee type 1 goes to To, 2 to Cc and 3 to Bcc. Any other value also goes to To.
        for(final Attendee attendee : calendar.getCalendarAttendees()){
            switch (attendee.getAttendeeType()){
                case 1:
                    addressesTo.add(new Address(attendee.getEmail()));
                    break;

                case 2:
                    addressesCc.add(new Address(attendee.getEmail()));
                    break;

                case 3:
                    addressesBcc.add(new Address(attendee.getEmail()));
                    break;

                default:
                    addressesTo.add(new Address(attendee.getEmail()));
                    break;
            }
        }

        // A cancellation starts with the localized cancelled label and ": ", and a request starts
        // empty. The result is reused for both the mail subject and SUMMARY.
        StringBuilder subject_message = new StringBuilder(request.equals(Request.CANCEL) ?
                K9.app.getResources().getString(R.string.exchange_calendar_event_tab_subjct_cancelled) + ": " : "");

        // A null or empty subject is replaced with the localized no-title label. For a
        // cancellation that gives, for example, "<cancelled label>: <no-title label>".
        subject_message.append(calendar.getSubject() == null || calendar.getSubject().isEmpty() ?
                K9.app.getResources().getString(R.string.no_title_label) : calendar.getSubject());

        final MimeMessage reply = new MimeMessage();
        reply.setFrom(new Address(account.getEmail()));
        // Each recipient header is set only when its list has addresses, so an empty category adds
        // no header at all.
        if(addressesTo.size() > 0)
            reply.setRecipients(Message.RecipientType.TO, addressesTo.toArray(new Address[addressesTo.size()]));
        if(addressesCc.size() > 0)
            reply.setRecipients(Message.RecipientType.CC, addressesCc.toArray(new Address[addressesCc.size()]));
        if(addressesBcc.size() > 0)
            reply.setRecipients(Message.RecipientType.BCC, addressesBcc.toArray(new Address[addressesBcc.size()]));

        reply.setSubject(subject_message.toString());

        StringBuilder stringBuilder = new StringBuilder();
        // The plain-text part lists organizer, subject, the location if it is not empty, the start
        // and end time, and a closing more-information label.
        appendEventDetails(stringBuilder, calendar);

        final TextBody body = new TextBody(stringBuilder.toString());
        final MimeBodyPart bpPlain = new MimeBodyPart(body, "text/plain;charset=utf-8");

        StringBuilder calendarText = new StringBuilder();
        calendarText.append("BEGIN").append(":").append("VCALENDAR").append("\r\n");
        calendarText.append("VERSION").append(":").append("2.0").append("\r\n");
        // This METHOD must agree with the method parameter set on the part's Content-Type further
        // down.
        calendarText.append("METHOD").append(":").append(request.equals(Request.CANCEL) ? "CANCEL" : "REQUEST").append("\r\n");
        calendarText.append("PRODID").append(":").append("mySecureMail").append("\r\n");

        //EVENT
        calendarText.append("BEGIN").append(":").append("VEVENT").append("\r\n");
        // Formats the time in the device's default time zone, strips apostrophes and keeps 15
        // characters. No Z and no TZID are written, unlike the reply builders, so the value is a
        // local time.
        calendarText.append("DTSTART").append(":").append(EasUtils.formatCompactDateInZone(
                calendar.getStartTime(), TimeZone.getDefault()).replaceAll("'", "").substring(0, 15)).append("\r\n");
        calendarText.append("DTEND").append(":").append(EasUtils.formatCompactDateInZone(calendar.getEndTime(),
                TimeZone.getDefault()).replaceAll("'", "").substring(0, 15)).append("\r\n");
        // The ORGANIZER line is left open without CRLF. Each attendee iteration ends the previous
        // line before writing its own.
        calendarText.append("ORGANIZER").append(":").append("MAILTO").append(":").append(account.getEmail());


        //Adding attendees
        for(final Attendee attendee : calendar.getCalendarAttendees()){
            // Type 1 and unknown types are required participants, while types 2 and 3 (Cc and Bcc
            // above) are optional.
            String role = "REQ-PARTICIPANT";
            switch (attendee.getAttendeeType()){
                case 1:
                    role = "REQ-PARTICIPANT";
                    break;

                case 2:
                case 3:
                    role = "OPT-PARTICIPANT";
                    break;

                default:
                    role = "REQ-PARTICIPANT";
                    break;
            }

            // Ends the preceding line (ORGANIZER or the previous ATTENDEE) before this attendee is
            // written.
            calendarText.append("\r\n");
            // The RSVP parameter name and value come from ICalendarUtils constants and ask each
            // attendee for a reply.
            calendarText.append("ATTENDEE").append(";").append("ROLE").append("=").append(role)
                    .append(";").append(ICalendarUtils.RSVP_KEY).append("=").append(ICalendarUtils.TRUE_VALUE)
                    .append(":").append("MAILTO").append(":").append(attendee.getEmail());
        }

        // Ends the last open line, which is ORGANIZER when there are no attendees. RRULE and
        // EXDATE lines can then start on fresh lines, and each of them writes its own CRLF.
        calendarText.append("\r\n");

        //Exchange recurrence rules via setting the RRULE field
        if(calendar.getRecurrence() != null)
            appendRecurrenceRule(calendarText, calendar.getRecurrence());

        //Cancelled exceptions section
        if(!calendar.getCalendarExceptions().isEmpty())
            appendExceptions(calendarText, calendar, true);

        calendarText.append("STATUS").append(":").append("CONFIRMED");
        calendarText.append("\r\n");
        calendarText.append("PRIORITY").append(":").append("5");
        calendarText.append("\r\n");
        calendarText.append("LOCATION").append(":").append(calendar.getLocation());
        calendarText.append("\r\n");
        // The same UID is written into every exception VEVENT appended later, which ties them to
        // this series.
        calendarText.append("UID").append(":").append(calendar.getUID());
        calendarText.append("\r\n");
        // SUMMARY repeats the mail subject, including any cancelled prefix and no-title fallback.
        calendarText.append("SUMMARY").append(":").append(subject_message.toString());
        calendarText.append("\r\n");

        // Sensitivity 0 and unknown values become PUBLIC, 1 and 2 become PRIVATE, and 3 becomes
        // CONFIDENTIAL. appendExceptionEvents uses the same mapping.
        String s_class = "";
        switch (calendar.getSensitivity()){
            case 0:
                s_class = "PUBLIC";
                break;

            case 1:
            case 2:
                s_class = "PRIVATE";
                break;

            case 3:
                s_class = "CONFIDENTIAL";
                break;

            default:
                s_class = "PUBLIC";
                break;
        }

        calendarText.append("CLASS").append(":").append(s_class);
        calendarText.append("\r\n");
        // DTSTAMP uses the same zone and apostrophe stripping as DTSTART but is not cut to 15
        // characters.
        calendarText.append("DTSTAMP").append(":").append(EasUtils.formatCompactDateInZone(calendar.getDtStamp(),
                TimeZone.getDefault()).replaceAll("'", ""));
        calendarText.append("\r\n");

        //ALARM
        calendarText.append("BEGIN").append(":").append("VALARM");
        calendarText.append("\r\n");
        calendarText.append("ACTION").append(":").append("DISPLAY");
        calendarText.append("\r\n");
        calendarText.append("DESCRIPTION").append(":").append("REMINDER");
        calendarText.append("\r\n");
        // The trigger is a negative duration before the start. For example, a reminder of 15 gives
        // TRIGGER;RELATED=START:-PT15M, which fires 15 minutes before the event.
        calendarText.append("TRIGGER").append(";").append("RELATED").append("=").append("START").append(":")
                .append(String.format("-PT%sM", String.valueOf(calendar.getReminder())));
        calendarText.append("\r\n");
        calendarText.append("END").append(":").append("VALARM");
        calendarText.append("\r\n");
        //END ALARM
        calendarText.append("END").append(":").append("VEVENT");
        // The main VEVENT closes here. Modified occurrences are written after it as sibling
        // VEVENTs, because iCalendar does not allow one VEVENT to be nested inside another.
        calendarText.append("\r\n");
        //END EVENT


        //Modified exceptions section
        if(!calendar.getCalendarExceptions().isEmpty())
            appendExceptions(calendarText, calendar, false);

        calendarText.append("END").append(":").append("VCALENDAR");
        calendarText.append("\r\n");

        final TextBody calendarBody = new TextBody(calendarText.toString());
        final MimeBodyPart bpReply = new MimeBodyPart(calendarBody);
        // The Content-Type method repeats the METHOD chosen at the top of the calendar text, so
        // both always name the same kind.
        bpReply.setHeader(
                "Content-Type",
                "text/calendar;charset=utf-8" + ";" + "method=" + (request.equals(Request.CANCEL) ? "CANCEL" : "REQUEST"));

        // Same two-part layout as the replies: plain text first, calendar data second, with the
        // fixed NextPart boundary.
        final MimeMultipart mp = new MimeMultipart("multipart/alternative;boundary=NextPart");
        mp.addBodyPart(bpPlain);
        mp.addBodyPart(bpReply);
        reply.setBody(mp);

        final ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        reply.writeTo(byteArrayOut);
        return byteArrayOut.toByteArray();
    }

    /**
     * Appends RecurrenceRule if exists to body
     * @param stringBuilder - calendar string builder
     * @param recurrence - recurrence rule
     */
    private static void appendRecurrenceRule(StringBuilder stringBuilder, final Recurrence recurrence){

        // Recurrence types handled: 0 daily, 1 weekly, 2 monthly on a date, 3 monthly on the nth
        // weekday, 5 yearly on a date, 6 yearly on the nth weekday. Any other type writes no FREQ.
        stringBuilder.append("RRULE").append(":");
        switch (recurrence.getType()) {
            case 0:
                stringBuilder.append("FREQ").append("=").append("DAILY").append(";");
                // No trailing semicolon is written here. COUNT and UNTIL below add their own
                // leading ";".
                stringBuilder.append("INTERVAL").append("=").append(recurrence.getInterval());
                break;

            case 1:
                stringBuilder.append("FREQ").append("=").append("WEEKLY").append(";");
                stringBuilder.append("INTERVAL").append("=").append(recurrence.getInterval()).append(";");
                // For example, a mask with Monday and Wednesday set gives
                // FREQ=WEEKLY;INTERVAL=1;BYDAY=MO,WE when the interval is 1.
                stringBuilder.append("BYDAY").append("=").append(dayMaskToString(recurrence.getDayOfWeek()));
                break;

            case 2:
                stringBuilder.append("FREQ").append("=").append("MONTHLY").append(";");
                stringBuilder.append("INTERVAL").append("=").append(recurrence.getInterval()).append(";");
                // The day comes straight from the recurrence. For example, day 15 with interval 2
                // gives BYMONTHDAY=15 every second month.
                stringBuilder.append("BYMONTHDAY").append("=").append(recurrence.getDayOfMonth());
                break;

            case 3:
                stringBuilder.append("FREQ").append("=").append("MONTHLY").append(";");
                stringBuilder.append("INTERVAL").append("=").append(recurrence.getInterval()).append(";");

                // A week of month of 5 or more becomes -1, the last such weekday in the month.
                // Week 2 with only Tuesday set gives BYDAY=2TU, week 5 gives BYDAY=-1TU. Every day
                // in the list gets this prefix.
                int week_count = -1;
                if(recurrence.getWeekOfMonth() < 5)
                    week_count = recurrence.getWeekOfMonth();

                // The count is prepended once, and then inserted after each comma. For example,
                // week 2 with Monday and Wednesday turns "MO,WE" into "MO,2WE" and then "2MO,2WE".
                stringBuilder.append("BYDAY").append("=").append(week_count).append(dayMaskToString(recurrence.getDayOfWeek()).replace(",", "," + week_count));
                break;

            case 5:
                stringBuilder.append("FREQ").append("=").append("YEARLY").append(";");
                // No INTERVAL is written for yearly rules. For example, day 4 of month 7 gives
                // FREQ=YEARLY;BYMONTHDAY=4;BYMONTH=7.
                stringBuilder.append("BYMONTHDAY").append("=").append(recurrence.getDayOfMonth()).append(";");
                stringBuilder.append("BYMONTH").append("=").append(recurrence.getMonthOfYear());
                break;

            case 6:
                stringBuilder.append("FREQ").append("=").append("YEARLY").append(";");

                int week_count_rel = -1;
                // Uses the same rule as the monthly case: a week below 5 is kept and anything else
                // becomes -1, the last one of the month.
                if(recurrence.getWeekOfMonth() < 5)
                    week_count_rel = recurrence.getWeekOfMonth();

                // For example, week 3 with Thursday in month 11 gives BYDAY=3TH;BYMONTH=11.
                stringBuilder.append("BYDAY").append("=").append(week_count_rel).append(dayMaskToString(recurrence.getDayOfWeek()).replace(",", "," + week_count_rel)).append(";");
                stringBuilder.append("BYMONTH").append("=").append(recurrence.getMonthOfYear());
                break;
        }

        // COUNT is written only when occurrences is 0 or more and there is no end date. When both
        // are set, only UNTIL is written.
        if(recurrence.getOccurrences() > -1 && recurrence.getUntil() == null)
            stringBuilder.append(";").append("COUNT").append("=").append(recurrence.getOccurrences());


        if(recurrence.getUntil() != null){
            // UNTIL uses the same local, 15-character, no-Z form as DTSTART, so the end bound is
            // in the same time basis as the start.
            stringBuilder.append(";").append("UNTIL").append("=").append(EasUtils.formatCompactDateInZone(
                    recurrence.getUntil(), TimeZone.getDefault()).replaceAll("'", "").substring(0, 15));
        }
        // Closes the RRULE line, which was left open by every branch.
        stringBuilder.append("\r\n");
    }

    /**
     * Helper method that transforms dayMask
     * @param dayMask - from Recurrence object, integer number that represents days of week (weekly)
     * @return return String that looks MO,TU,FR etc
     */
    private static String dayMaskToString(Integer dayMask){

        StringBuilder stringBuilder = new StringBuilder();
        // The returned array is read at indexes 0 to 6, and index i is passed to dayNumberToCode,
        // so index 0 means Sunday.
        int[] weekDays = EasUtils.toWeekdayBits(dayMask);

        // Days come out in index order, Sunday first. Entries set at 1 and 5, for example, give
        // "MO,FR,".
        for (int i =0; i < 7; i++){
            if(weekDays[i] > 0)
                stringBuilder.append(dayNumberToCode(i)).append(",");
        }

        // Drops the trailing comma, turning "MO,FR," into "MO,FR". With no day set the builder is
        // empty and substring(0, -1) throws StringIndexOutOfBoundsException, so at least one day
        // must be present.
        return (stringBuilder.toString().substring(0, stringBuilder.toString().length() - 1));
    }

    /**
     * Helper method that translates a day index (0 = Sunday) to its code
     * @param dayNumber day index
     * @return two code letters that represent day of the week
     */
    private static String dayNumberToCode(int dayNumber){
        // An index outside 0 to 6 matches no case and returns the empty string.
        String code = "";
        switch (dayNumber){
            // The two-letter codes are the iCalendar weekday names used in BYDAY.
            case 0:
                code = "SU";
                break;

            case 1:
                code = "MO";
                break;

            case 2:
                code = "TU";
                break;

            case 3:
                code = "WE";
                break;

            case 4:
                code = "TH";
                break;

            case 5:
                code = "FR";
                break;

            case 6:
                code = "SA";
                break;
        }
        return code;
    }

    /**
     * Appends exceptions to a calendar in ICS format
     * All cancelled exceptions, EXDATE is to be added with exception Start time only
     * All modified exceptions are not cancelled and VEVENT item is to be added.
     * @param builder - StringBuilder to build string item
     * @param calendar - Calendar with exceptions
     * @param exdatesOnly - boolean to indicate whether only EXDATES should be appended
     */
    private static void appendExceptions(StringBuilder builder, final Calendar calendar,
                                         final boolean exdatesOnly){

        // buildMeetingRequest calls this twice, once for EXDATEs inside the main VEVENT and once
        // for modified VEVENTs after it. The list is split again on each call.
        List<Exception> exceptionsCancelled = new ArrayList<>();
        List<Exception> exceptionMoved = new ArrayList<>();

        for(Exception exception : calendar.getCalendarExceptions()){
            // A deleted occurrence is removed from the series by EXDATE. Every other exception is
            // treated as changed and gets its own VEVENT.
            if(exception.isDeleted())
                exceptionsCancelled.add(exception);
            else
                exceptionMoved.add(exception);
        }

        // Only one of the two groups is written per call. The other group is built but left unused
        // on that pass.
        if(exdatesOnly)
            appendExdates(builder, exceptionsCancelled);
        else
            appendExceptionEvents(builder, calendar, exceptionMoved);
    }

    /**
     * Appends cancelled exceptions dates (EXDATE)
     * @param builder - StringBuilder to build string item
     * @param exceptionsCancelled - list of exceptions to be cancelled
     */
    private static void appendExdates(StringBuilder builder, final List<Exception> exceptionsCancelled){

        for(final Exception exception : exceptionsCancelled) {
            // Each EXDATE uses the occurrence's original start, in the same local 15-character
            // form as DTSTART, so it matches a time the RRULE produces.
            builder.append("EXDATE").append(":").append(EasUtils.formatCompactDateInZone(exception.getExceptionStartTime(),
                    TimeZone.getDefault()).replaceAll("'", "").substring(0, 15));
            builder.append("\r\n");
        }
    }

    /**
     * Appends exception events(VEVENT) to calendar
     * @param builder - StringBuilder to build string item
     * @param exceptionMoved - list of exceptions to be moved
     */
    private static void appendExceptionEvents(StringBuilder builder, final Calendar calendar,
                                              final List<Exception> exceptionMoved){
        // Each changed occurrence becomes a full VEVENT. Any field the exception leaves unset
        // falls back to the series value.
        for (final Exception event : exceptionMoved) {

            builder.append("BEGIN").append(":").append("VEVENT");
            builder.append("\r\n");

            // A null exception start falls back to the series start, formatted in the same local
            // 15-character form.
            builder.append("DTSTART").append(":").append(event.getStartTime() == null ? EasUtils.
                    formatCompactDateInZone(calendar.getStartTime(), TimeZone.getDefault()).replaceAll("'", "").substring(0, 15) :
                    EasUtils.formatCompactDateInZone(event.getStartTime(), TimeZone.getDefault()).replaceAll("'", "").substring(0, 15));
            builder.append("\r\n");

            // A null exception end falls back to the series end.
            builder.append("DTEND").append(":").append(event.getEndTime() == null ? EasUtils.
                    formatCompactDateInZone(calendar.getEndTime(), TimeZone.getDefault()).replaceAll("'", "").substring(0, 15) :
                    EasUtils.formatCompactDateInZone(event.getEndTime(), TimeZone.getDefault()).replaceAll("'", "").substring(0, 15));
            builder.append("\r\n");

            // Uses the series UID, so the occurrence overrides an instance of that series rather
            // than creating a new event.
            builder.append("UID").append(":").append(calendar.getUID());
            builder.append("\r\n");

            // RECURRENCE-ID names the original occurrence start being replaced, not the new start
            // written in DTSTART.
            builder.append("RECURRENCE-ID").append(":").append(EasUtils.
                    formatCompactDateInZone(event.getExceptionStartTime(), TimeZone.getDefault()).replaceAll("'", "").substring(0, 15));
            builder.append("\r\n");

            StringBuilder subject_message = new StringBuilder();
            // With a null exception subject the series subject is used. With an empty exception
            // subject the no-title label is used instead of the series subject.
            if(event.getSubject() == null)
                subject_message.append(calendar.getSubject() == null || calendar.getSubject().isEmpty() ?
                        K9.app.getResources().getString(R.string.no_title_label) : calendar.getSubject());
            else
                subject_message.append(event.getSubject() == null || event.getSubject().isEmpty() ?
                        K9.app.getResources().getString(R.string.no_title_label) : event.getSubject());

            builder.append("SUMMARY").append(":").append(subject_message.toString());
            builder.append("\r\n");

            String s_class;
            // A negative sensitivity means the occurrence inherits it. For example, -1 on a series
            // with sensitivity 3 gives CONFIDENTIAL.
            int sens = event.getSensitivity() < 0 ? calendar.getSensitivity() : event.getSensitivity();
            switch (sens) {
                case 0:
                    s_class = "PUBLIC";
                    break;

                case 1:
                case 2:
                    s_class = "PRIVATE";
                    break;

                case 3:
                    s_class = "CONFIDENTIAL";
                    break;

                default:
                    s_class = "PUBLIC";
                    break;
            }

            builder.append("CLASS").append(":").append(s_class);
            builder.append("\r\n");
            builder.append("STATUS").append(":").append("CONFIRMED");
            builder.append("\r\n");
            builder.append("PRIORITY").append(":").append("5");
            builder.append("\r\n");

            // A null exception location falls back to the series location.
            builder.append("LOCATION").append(":").append(event.getLocation() == null ?
                    calendar.getLocation() : event.getLocation());
            builder.append("\r\n");

            // DTSTAMP falls back to the series stamp and, like the main event's DTSTAMP, is not
            // cut to 15 characters.
            builder.append("DTSTAMP").append(":").append(event.getDtStamp() == null ? EasUtils.
                    formatCompactDateInZone(calendar.getDtStamp(), TimeZone.getDefault()).replaceAll("'", "") :
                    EasUtils.formatCompactDateInZone(event.getDtStamp(), TimeZone.getDefault()).replaceAll("'", ""));
            builder.append("\r\n");

            builder.append("END").append(":").append("VEVENT");
            builder.append("\r\n");
        }
    }

    /**
     * Appends event details: organizer, subject, location etc...
     * @param builder - StringBuilder to build string
     * @param c - calendar object
     */
    private static void appendEventDetails(StringBuilder builder, final Calendar c){

        // 24-hour, so 14:30 prints as 14:30. Device locale and time zone apply.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy HH:mm");

        //Organizer
        builder.append(K9.app.getString(R.string.exchange_calendar_notification_organizer)).append(": ")
                .append(c.getOrganizerName() != null ? c.getOrganizerName() : c.getOrganizerEmail()).append("\n");

        //Subject
        builder.append(K9.app.getString(R.string.exchange_calendar_event_tab_subject)).append(": ")
                .append(c.getSubject() == null || c.getSubject().isEmpty() ?
                K9.app.getString(R.string.no_title_label) : c.getSubject()).append("\n");

        //Location
        if(c.getLocation() != null && !c.getLocation().isEmpty())
            builder.append(K9.app.getString(R.string.exchange_calendar_notification_where)).append(": ")
                    .append(c.getLocation()).append("\n");

        //When
        builder.append(K9.app.getString(R.string.exchange_calendar_notification_when)).append(": ")
                .append(sdf.format(c.getStartTime())).append(" - ").append(sdf.format(c.getEndTime()))
                .append("\n").append("\n");

        //More information
        builder.append(K9.app.getString(R.string.exchange_calendar_notification_more)).append("\n");
    }

    public static DialogBuilder meetingRequestDialog(final Activity activity){
        // Sets only the title and message text from resources. The builder is returned without
        // being shown.
        return DialogBuilder.newBuilder(activity)
                .setTitleTextResource(R.string.exchange_calendar_meeting_request_title)
                .setMessageTextResource(R.string.exchange_calendar_meeting_request_message);
    }

    public static DialogBuilder meetingRequestCancelDialog(final Activity activity){
        // Same as meetingRequestDialog but with the cancellation title and message.
        return DialogBuilder.newBuilder(activity)
                .setTitleTextResource(R.string.exchange_calendar_meeting_request_cancel_title)
                .setMessageTextResource(R.string.exchange_calendar_meeting_request_cancel_message);
    }

    /**
     * Async task for meeting response process
     * execution params - {@link MeetingRequest} - meeting request object,
     * {@link com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController.Response} response type
     * - accept, tentative or decline,
     * {@linkplain Account} account,
     * {@linkplain IMessage} message with meeting request,
     * {@link com.melletix.k9.mail.store.exchange.data.Calendar} calendar - calendar item,
     * String - message body
     */
    static class MeetingResponseAsyncTask extends AsyncTask{

        /**
         * The raw AsyncTask type passes the execute arguments as an Object array. The result is
         * returned from here and not handled further in this class.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return sendResponse(objects);
        }

        /**
         * Casts each slot by position, so the argument order in the send methods must match. Only
         * slots 0, 3 and 4 may be null.
         */
        protected Boolean sendResponse(Object... objects){

            MeetingRequest meetingRequest = objects[0] != null ? (MeetingRequest)objects[0] : null;
            Response responseType = (Response) objects[1];
            Account account = (Account) objects[2];
            IMessage message = objects[3] != null ? (IMessage) objects[3] : null;
            Calendar calendar = objects[4] != null ? (Calendar)objects[4] : null;
            String message_body = (String) objects[5];

            // Turns the enum into the numeric string that buildCalendarResponse and the remote
            // folder's sendMeetingResponse expect.
            String response = null;
            switch (responseType) {
                case ACCEPTED:
                    response = "1";
                    break;

                case TENTATIVE:
                    response = "2";
                    break;

                case DECLINED:
                    response = "3";
                    break;
            }

            try {
                // Looks up the local inbox only to get its remote name, then opens the folder with
                // that name on the remote store. That store must be an EasStore, or the cast
                // throws ClassCastException.
                Folder localFolder = account.getLocalStore().getFolder(account.getInboxFolderName());
                EasMessageFolder remoteFolder = (EasMessageFolder) ((EasStore) account.getRemoteStore()).getFolder(localFolder.getRemoteName());
                if(message != null) {
                    // With a received message the remote folder handles the whole response, and
                    // its result is returned directly.
                    return remoteFolder.sendMeetingResponse(meetingRequest, response, message, message_body);
                }
                else{
                    // Without a message the reply is built here from the calendar item and sent as
                    // a byte entity. This branch needs a non-null calendar.
                    boolean sent = remoteFolder.sendMessage(new ByteArrayEntity(MeetingRequestController.
                            buildCalendarResponse(response, account, calendar, message_body)));

                    // The local copy is removed only after sendMessage reports success: first the
                    // database row, then the server's copy through the calendar controller.
                    if(sent){
                        CalendarDbManager.deleteCalendar(account.getLocalCalendarStore().getDatabase(),
                                account, calendar, false);
                        K9.app.getCalendarController(account).deleteCalendar(calendar);
                    }

                    return sent;
                }
            }
            catch (MessagingException ex){
                // Checked failures are printed and the method returns false. Unchecked exceptions,
                // such as a failed cast or number parse, are not caught here.
                ex.printStackTrace();
            }
            catch (ParseException ex){
                ex.printStackTrace();
            }
            catch (IOException ex){
                ex.printStackTrace();
            }
            // Reached only after a caught exception, and reports failure.
            return false;
        }
    }

    /**
     * Async task that processes sending meeting request
     * Execution params:
     * {@link com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController.Request} - cancel or request
     * {@link Account}
     * {@link com.melletix.k9.mail.store.exchange.data.Calendar}
     */
    static class MessageRequestAsyncTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] objects) {
            // Runs sendRequest on the background thread. Its Boolean is returned from
            // doInBackground and not handled further in this class.
            return sendRequest(objects);
        }

        /**
         * Reads request, account and calendar by position, as packed by sendMeetingRequest. None
         * of them is checked for null.
         */
        protected Boolean sendRequest(Object... objects){
            MeetingRequestController.Request request = (MeetingRequestController.Request) objects[0];
            Account account = (Account) objects[1];
            Calendar calendar = (Calendar) objects[2];

            try {
                Folder localFolder = account.getLocalStore().getFolder(account.getInboxFolderName());
                // The remote folder is found through the local inbox's remote name, the same way
                // as in MeetingResponseAsyncTask.
                EasMessageFolder remoteFolder = (EasMessageFolder) ((EasStore) account.getRemoteStore()).getFolder(localFolder.getRemoteName());

                // The REQUEST or CANCEL message is built and sent in one step. The folder's send
                // result becomes the task's result, and nothing is deleted locally.
                return remoteFolder.sendMessage(new ByteArrayEntity(MeetingRequestController.
                        buildMeetingRequest(request, account, calendar)));
            }
            catch (MessagingException ex){
                // Checked failures are printed and the method returns false.
                ex.printStackTrace();
            }
            catch (IOException ex){
                ex.printStackTrace();
            }
            catch (ParseException ex){
                ex.printStackTrace();
            }
            return false;
        }
    }
}
