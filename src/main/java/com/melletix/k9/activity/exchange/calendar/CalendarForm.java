/*
 * Copies the values of a calendar edit form into a Calendar object when the form is saved. save()
 * first sets organizer details from the account found by mAccountUID, refreshes the stamp time and
 * assigns a generated UID if the item has none, then walks the form's fields and uses each field's
 * mapping code to pick the property it fills. All-day items are snapped to local midnights, and
 * when mUpdateAll is set a moved start shifts every stored exception by the same amount. The
 * meeting status is derived from whether attendees are present.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.text.format.Time;

import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.form.Form;
import com.melletix.k9.activity.exchange.form.FormField;
import com.melletix.k9.activity.exchange.form.FormFieldAttendees;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.activity.exchange.form.FormFieldRecurrence;
import com.melletix.k9.activity.exchange.form.FormFieldTextCombobox;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.exchange.calendar.Utils;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Exception;
import com.melletix.k9.mail.store.exchange.data.Recurrence;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * Holds the target calendar and edit mode for the fields kept by the Form base class; nothing is
 * written to the calendar until save() runs.
 */
public class CalendarForm extends Form
{

    protected Calendar mCalendar;
    protected String mAccountUID;

    /**
     * When true, a change of start time also moves the exception start times through
     * shiftExceptionDates; when false they are left as they are.
     */
    protected boolean mUpdateAll;

    public CalendarForm(Calendar calendar, String accountId, boolean updateAll)
    {
        mCalendar = calendar;
        mAccountUID = accountId;
        mUpdateAll = updateAll;
    }

    @Override
    public void save()
    {
        // Organizer name and email are overwritten on each save with those of the account behind
        // mAccountUID.
        mCalendar.setOrganizerName(Preferences.getPreferences(K9.app).getAccount(mAccountUID).getIdentityName().toString());
        mCalendar.setOrganizerEmail(Preferences.getPreferences(K9.app).getAccount(mAccountUID).getEmail());
        mCalendar.setDtStamp(new Date(System.currentTimeMillis()));

        // A null or empty UID gets a fresh one from Utils.generateUID; an existing UID is kept, so
        // edits stay tied to the same item.
        if(mCalendar.getUID() == null || mCalendar.getUID().isEmpty()) mCalendar.setUID(Utils.generateUID());

        for (FormField field : mFields)
        {
            // The mapping code picks which calendar property a field fills; a code with no case
            // here is skipped, and the casts below rely on each code being paired with the
            // matching field type.
            switch (field.getMapping())
            {
                case 2:
                    mCalendar.setSubject(field.getStringValue());
                    break;

                case 3:
                    mCalendar.setLocation(field.getStringValue());
                    break;

                case 4:
                    Event event = field.getEvent();
                    // All-day items are stored midnight to midnight in the default time zone used
                    // by android.text.format.Time; the time-of-day parts of the picked times are
                    // dropped.
                    if(event.allDay)
                    {
                        mCalendar.setAllDayEvent(true);
                        Time dayEnd = new Time();
                        Time dayStart = new Time();

                        dayStart.set(event.startMillis);
                        dayEnd.set(event.endMillis);

                        Time correctStartTime = new Time();
                        correctStartTime.year = dayStart.year;
                        correctStartTime.month = dayStart.month;
                        correctStartTime.monthDay = dayStart.monthDay;
                        correctStartTime.hour = 0;
                        correctStartTime.minute = 0;
                        correctStartTime.second = 0;

                        Time correctEndTime = new Time();
                        correctEndTime.year = dayEnd.year;
                        correctEndTime.month = dayEnd.month;
                        correctEndTime.monthDay = dayEnd.monthDay;
                        correctEndTime.hour = 0;
                        correctEndTime.minute = 0;
                        correctEndTime.second = 0;

                        // toMillis(true) has Time work out daylight saving itself instead of
                        // relying on the unset isDst field.
                        long timezoneStart = correctStartTime.toMillis(true);
                        long timezoneEnd = correctEndTime.toMillis(true);

                        // an all-day event ends at least one day after it starts
                        if(timezoneStart == timezoneEnd)
                        {
                            // Example: a start of 09:00 and an end of 17:00 on the same day both
                            // snap to that day's midnight, so the end moves to the next midnight,
                            // giving one full day.
                            correctEndTime.monthDay++;
                            timezoneEnd = correctEndTime.toMillis(true);
                        }

                        // Must run before setStartTime below, because shiftExceptionDates measures
                        // the shift from the calendar's current, still old, start; a null old
                        // start leaves nothing to shift from.
                        if(mUpdateAll && mCalendar.getStartTime() != null && !mCalendar.getStartTime().equals(new Date(timezoneStart)))
                        {
                            shiftExceptionDates(mCalendar, new Date(timezoneStart));
                        }

                        mCalendar.setStartTime(new Date(timezoneStart));
                        mCalendar.setEndTime(new Date(timezoneEnd));

                    }
                    else
                    {
                        mCalendar.setAllDayEvent(false);
                        // Same ordering rule as the all-day branch, but compared against the exact
                        // picked start.
                        if(mUpdateAll && mCalendar.getStartTime() != null && !mCalendar.getStartTime().equals(new Date(event.startMillis)))
                        {
                            shiftExceptionDates(mCalendar, new Date(event.startMillis));
                        }
                        mCalendar.setStartTime(new Date(event.startMillis));
                        mCalendar.setEndTime(new Date(event.endMillis));
                    }

                    break;

                case 5:
                    FormFieldTextCombobox statusField = (FormFieldTextCombobox) field;
                    // The combobox position itself is stored as the status value, so the entry
                    // order has to match the status numbering.
                    mCalendar.setBusyStatus(statusField.getSelectedIndex());
                    break;

                case 6:
                    FormFieldTextCombobox sensitiveField = (FormFieldTextCombobox) field;
                    mCalendar.setSensitivity(sensitiveField.getSelectedIndex());
                    break;

                case 7:
                    mCalendar.setBody(field.getStringValue());
                    break;

                case 8:
                    FormFieldAttendees fieldAttendees = (FormFieldAttendees) field;

                    mCalendar.setCalendarAttendees(fieldAttendees.getAttendees());
                    break;

                case 9:
                    FormFieldRecurrence recurrenceField = (FormFieldRecurrence) field;

                    // A fresh Recurrence is filled instead of storing the field's object, so only
                    // the parts belonging to the chosen type are copied: type 0 takes the
                    // interval, 1 adds the day of week, 2 the day of month, 3 week of month and
                    // day of week, 5 day and month of year, 6 week, day and month of year.
                    Recurrence recurrence = new Recurrence();

                    Recurrence fieldRecurrence = recurrenceField.getRecurrence();
                    // Any other type, including -1, copies nothing, so the new object keeps its
                    // constructed defaults.
                    switch (fieldRecurrence.getType())
                    {
                        case 0:
                            recurrence.setType(fieldRecurrence.getType());
                            recurrence.setInterval(fieldRecurrence.getInterval());
                            break;

                        case 1:
                            recurrence.setType(fieldRecurrence.getType());
                            recurrence.setInterval(fieldRecurrence.getInterval());
                            recurrence.setDayOfWeek(fieldRecurrence.getDayOfWeek());
                            break;

                        case 2:
                            recurrence.setType(fieldRecurrence.getType());
                            recurrence.setInterval(fieldRecurrence.getInterval());
                            recurrence.setDayOfMonth(fieldRecurrence.getDayOfMonth());
                            break;

                        case 3:
                            recurrence.setType(fieldRecurrence.getType());
                            recurrence.setInterval(fieldRecurrence.getInterval());
                            recurrence.setWeekOfMonth(fieldRecurrence.getWeekOfMonth());
                            recurrence.setDayOfWeek(fieldRecurrence.getDayOfWeek());
                            break;

                        case 5:
                            recurrence.setType(fieldRecurrence.getType());
                            recurrence.setDayOfMonth(fieldRecurrence.getDayOfMonth());
                            recurrence.setMonthOfYear(fieldRecurrence.getMonthOfYear());
                            break;

                        case 6:
                            recurrence.setType(fieldRecurrence.getType());
                            recurrence.setWeekOfMonth(fieldRecurrence.getWeekOfMonth());
                            recurrence.setDayOfWeek(fieldRecurrence.getDayOfWeek());
                            recurrence.setMonthOfYear(fieldRecurrence.getMonthOfYear());
                            break;

                        default:
                            break;
                    }

                    // The end of the series takes one of three forms: a count with no until date,
                    // an until date with the count set to -1, or neither.
                    switch (recurrenceField.getTimeRangeType())
                    {
                        case OCURRENCES:
                            recurrence.setOccurrences(fieldRecurrence.getOccurrences());
                            recurrence.setUntil(null);
                            break;
                        case UNTIL:
                            recurrence.setOccurrences(-1);
                            recurrence.setUntil(fieldRecurrence.getUntil());
                            break;
                        case NO_END:
                            recurrence.setOccurrences(-1);
                            recurrence.setUntil(null);
                            break;
                    }

                    // A recurrence whose type reads -1 after the copy clears the calendar's
                    // recurrence; any other type replaces the previous one.
                    if (recurrence.getType() != -1)
                    {
                        mCalendar.setRecurrence(recurrence);
                    }
                    else
                    {
                        mCalendar.setRecurrence(null);
                    }

                    break;

                case 10:
                    FormFieldTextCombobox reminderFrom = (FormFieldTextCombobox) field;
                    // The selected combobox position indexes the exchange_calendar_reminder_values
                    // array and the entry found there is stored, so the array and the combobox
                    // list have to line up.
                    int[] reminderMinutes = K9.app.getResources().getIntArray(R.array.exchange_calendar_reminder_values);
                    mCalendar.setReminder(reminderMinutes[reminderFrom.getSelectedIndex()]);
                    break;

                case 12:

                    // Selected answer indices are mapped back to the Category objects in the
                    // field's answers list; the HashSet's iteration order decides the order in
                    // which categories are added.
                    FormFieldMultichoice fieldMultichoice = ((FormFieldMultichoice) field);
                    HashSet<Integer> selectedChecked = fieldMultichoice.getSelectedAnswers();
                    List<Category> selectedCategories = new ArrayList<Category>();
                    for (int id : selectedChecked)
                    {
                        selectedCategories.add((Category) fieldMultichoice.getAnswers().get(id));
                    }

                    // The existing list is cleared and refilled in place, so saving with nothing
                    // selected leaves the item with no categories.
                    mCalendar.getCalendarCategories().clear();
                    mCalendar.getCalendarCategories().addAll(selectedCategories);

                    break;
            }

            // Runs after every field rather than once after the loop; the value left at the end
            // follows the attendee list as it stands after the last field, for example 1 once the
            // attendee field has set a non-empty list.
            if(!mCalendar.getCalendarAttendees().isEmpty())
            {
                mCalendar.setMeetingStatus(1);
            }
            else
            {
                mCalendar.setMeetingStatus(0);
            }
        }

    }
    /**
     * Moves every exception start by the distance between the calendar's current start and
     * targetDate, keeping each exception at the same offset from the series start. For example, an
     * old start of 10:00 and a target of 11:30 give a shift of 5,400,000 ms, so an exception
     * starting at 10:00 on some day moves to 11:30 that day. It reads calendar.getStartTime() on
     * each pass, so the caller must not have set the new start yet.
     */
    private void shiftExceptionDates(Calendar calendar, Date targetDate)
    {

       for(Exception ex : calendar.getCalendarExceptions())
       {
            final long date = ex.getExceptionStartTime().getTime();
            final long oldDate = calendar.getStartTime().getTime();
            final long newDate = targetDate.getTime();

            final long shiftValue = newDate - oldDate;

           ex.setExceptionStartTime(new Date(date+shiftValue));
       }
    }
}
