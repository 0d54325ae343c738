/*
 * Builds the Android views for a form of typed fields used by the calendar-event, contact-style
 * and task editors, either read-only or editable. buildFormView walks the form's fields in order
 * and hands each one to a create*View helper chosen by its type. Each helper inflates a layout,
 * fills it from the field, and wires listeners that write edits straight back into the field's
 * model objects (Event, Recurrence, Task, attendee list). Recurrence display is split between
 * bindRecurrencePattern, which shows one pattern layout chosen by recurrence type, and
 * bindRecurrenceTimeRange, which rebinds itself whenever an end-of-range radio is checked. Date
 * and time pickers are dialog fragments that get the label to update and the model to change, and
 * toDayMask and toDayIndex convert between a 0-based weekday index and a one-bit day mask.
 */
package com.melletix.k9.activity.exchange.form;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.calendar.AttendeeAutoCompleteTextViewAdapter;
import com.melletix.k9.activity.exchange.calendar.EditCalendarFragment;
import com.melletix.k9.activity.exchange.calendar.EditCalendarRecurrenceFragment.TimeRangeType;
import com.melletix.k9.helper.StringUtils;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.store.exchange.data.Attendee;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;
import com.melletix.k9.mail.store.exchange.data.Recurrence;
import com.melletix.k9.mail.store.exchange.data.Task;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;
import com.melletix.k9.mail.store.exchange.database.MeetingRequestDbManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * All members are static and the constructor sets up nothing, so every method works only on the
 * form, fields, views and fragment passed to it.
 */
public class FormViewFactory {

    public FormViewFactory(){

    }

    /**
     * Returns a vertical LinearLayout with one child per field, in the order form.getFields()
     * yields them. Each child comes from the helper for the field's type. readOnly goes to every
     * helper except the separator and calendar-info builders, which take no such flag.
     * fragment.getActivity() supplies the Context for inflation, so the fragment must be attached
     * to an activity when this runs. fm is passed on to the helpers, but the picker dialogs they
     * open are shown through the activity's own fragment manager.
     */
    public static View buildFormView(Form form, Fragment fragment, boolean readOnly, FragmentManager fm) {
        View formLayout = null;
        FormField focused = form.getLastFocused();

        Context context = fragment.getActivity();
        // The container is created in code rather than inflated: its width matches the parent, its
        // height wraps the stacked field views, and children are added top to bottom.
        LinearLayout vLayout = new LinearLayout(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        vLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        vLayout.setOrientation(LinearLayout.VERTICAL);

        for (FormField field : form.getFields()) {
            View v = null;

            switch (field.getType()) {
                case SEPARATOR:
                    v = createSeparatorView(field, inflater);
                    break;
                case TEXT_MULTILINE:
                    v = createMultilineFieldView(form, field, readOnly, inflater);
                    break;
                case TEXT:
                // DATE fields use the same plain single-line text input as TEXT; nothing in that
                // path restricts what text can be typed.
                case DATE:
                    v = createSingleLineFieldView(form, field, readOnly, inflater);
                    break;
                case TEXT_COMBOBOX:
                    v = createComboboxView(field, readOnly, inflater, context);
                    break;
                // Multichoice fields use createTextFieldView, whose EditText takes no keyboard
                // input and opens a chooser when tapped.
                case TEXT_MULTICHOICE:
                    v = createTextFieldView(form, field, readOnly, inflater, fm, fragment);
                    break;

                case CALENDAR_INFO_VIEW:
                    v = createCalendarInfoView(form, field, inflater, fm, fragment);
                    break;

                case CALENDAR_TIME_VIEW:
                    v = createCalendarTimeView(form, field, readOnly, inflater, fm, fragment);
                    break;

                case CALENDAR_ATTENDEES_VIEW:
                    v = createAttendeesView(form, field, readOnly, inflater, fm, fragment);
                    break;

                case CALENDAR_RECURRENCE_VIEW:
                    v = createRecurrenceView(form, field, readOnly, inflater, fm, fragment);
                    break;

                case CALENDAR_RESPONSE_VIEW:
                    v = createMeetingResponseView(form, field, readOnly, inflater, fm, fragment);
                    break;

                case TASK_COMPLETE:
                    v = createTaskCompleteView(form, field, readOnly, inflater, fm, fragment);
                    break;

                case TASK_DATE:
                    v = createTaskDateView(form, field, readOnly, inflater, fm, fragment);
                    break;

                case TASK_REMINDER:
                    v = createTaskReminderView(form, field, readOnly, inflater, fm, fragment);
                    break;
            }

            // equals is used, so this is object identity unless FormField overrides equals. The
            // matching view requests focus as soon as it is built, before it is added to the
            // container.
            if (field.equals(focused)) {
                v.requestFocus();
            }

            vLayout.addView(v);
        }

        formLayout = vLayout;

        return formLayout;
    }

    /**
     * Builds a click-only text field. Read-only mode hides the EditText and shows the value in the
     * plain TextView, with "-" for a null or empty value. Edit mode shows the value in the
     * EditText but removes its key listener and turns off focus in touch mode, so a tap becomes a
     * click, and the click handler opens a chooser instead of the soft keyboard. Text later
     * written into the EditText still reaches the field through its own TextWatcher.
     */
    private static View createTextFieldView(final Form form, final FormField field, boolean readOnly, LayoutInflater inflater, FragmentManager fm, final Fragment fragment) {

        // Inflated with a null parent, so the layout_ attributes of the XML root are not applied.
        View formView = inflater.inflate(R.layout.exchange_form_field, null);
        EditText editText = (EditText) formView.findViewById(R.id.exchange_contact_edit_value_field);
        TextView textView = (TextView) formView.findViewById(R.id.exchange_contact_edit_value_field_readonly);

        String initialValue = field.getStringValue();
        if (readOnly) {
            String displayedText = initialValue;
            if (StringUtils.isNullOrEmpty(initialValue)) {
                displayedText = "-";
            }

            editText.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(displayedText);
        } else {
            editText.setVisibility(View.VISIBLE);
            editText.setText(initialValue);
            // The watcher is added after setText, so filling in the initial value does not run the
            // field's watcher.
            editText.addTextChangedListener(field.getTextChangedListener());

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Only gaining focus switches the keyboard mode; losing focus changes nothing.
                    // The == test matches a content type of exactly TYPE_CLASS_PHONE, so a phone
                    // class combined with any variation flag gets the full keyboard.
                    if (hasFocus)
                        if (field.getContentType() == InputType.TYPE_CLASS_PHONE) {
                            form.setKeyboardMode(FormDataInputTypeFlag.PHONE_PAD);
                        } else {
                            form.setKeyboardMode(FormDataInputTypeFlag.FULL_TYPE);
                        }
                }
            });

            //turn off keyboard on fields
            editText.setKeyListener(null);
            // With touch-mode focus off, a touch goes to the click listener below rather than
            // giving the field focus. The focus listener above then fires only when focus arrives
            // some other way, such as from a key or from requestFocus in buildFormView.
            editText.setFocusableInTouchMode(false);
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Multichoice fields open the multichoice dialog activity for the fragment's
                    // result. Any other type goes to the date-time picker, which
                    // requires the fragment to be an EditCalendarFragment or the cast throws
                    // ClassCastException.
                    if (field.getType() == FormFieldType.TEXT_MULTICHOICE) {
                        new FormViewFactory$2(fragment, field).onClick(v);
                    } else {
                        ((EditCalendarFragment) fragment).openDateTimePicker(field.getType());
                    }

                }
            });

            textView.setVisibility(View.GONE);
        }

        // The label comes from the field's string resource in both modes, so it must be a valid
        // resource id.
        TextView labolTextView = (TextView) formView.findViewById(R.id.exchange_contact_edit_field_label);
        labolTextView.setText(field.getLabelResource());

        return formView;
    }

    /**
     * Read-only shows the raw string value, with no "-" for an empty one. Editable hides both text
     * views and shows a spinner over the combo's values, and each selection becomes the field's
     * selected index.
     */
    private static View createComboboxView(final FormField field, boolean readOnly, LayoutInflater inflater, Context context) {
        View formView = inflater.inflate(R.layout.exchange_form_field, null);
        EditText editText = (EditText) formView.findViewById(R.id.exchange_contact_edit_value_field);
        TextView textView = (TextView) formView.findViewById(R.id.exchange_contact_edit_value_field_readonly);
        Spinner spinner = (Spinner) formView.findViewById(R.id.exchange_contact_edit_value_field_combobox);

        // The cast requires TEXT_COMBOBOX fields to be FormFieldTextCombobox instances; any other
        // FormField throws ClassCastException here, before the readOnly branch is reached.
        FormFieldTextCombobox combo = (FormFieldTextCombobox) field;

        if (readOnly) {
            editText.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(field.getStringValue());

        } else {
            editText.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);

            // The adapter wraps combo.getValues(), so spinner positions are indexes into that list
            // and the stored selected index must fall inside it.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(context, R.layout.exchange_contact_form_spinner_item, combo.getValues());
            spinnerAdapter.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
            spinner.setAdapter(spinnerAdapter);
            spinner.setOnItemSelectedListener(new FormViewFactory$3(field));

            // The listener is attached before setSelection, so the spinner's first selection
            // callback, for the index restored here, also passes through it and writes the same
            // index back to the field.
            spinner.setSelection(combo.getSelectedIndex());
        }

        //set label name
        TextView labolTextView = (TextView) formView.findViewById(R.id.exchange_contact_edit_field_label);
        labolTextView.setText(field.getLabelResource());

        return formView;
    }

    /**
     * A separator is only a label: the field's value is never read and there is no read-only
     * handling.
     */
    private static View createSeparatorView(FormField field, LayoutInflater inflater) {
        View separatorView = inflater.inflate(R.layout.exchange_form_separator, null);
        TextView separatorTextView = (TextView) separatorView.findViewById(R.id.exchange_form_separator_label);
        separatorTextView.setText(field.getLabelResource());

        return separatorView;
    }

    /**
     * Single-line and multi-line fields share createTextInputView and differ only in the
     * isMultiline flag passed to it.
     */
    private static View createSingleLineFieldView(Form form, FormField field, boolean readOnly, LayoutInflater inflater) {
        return createTextInputView(form, field, readOnly, inflater, false);
    }

    private static View createMultilineFieldView(Form form, FormField field, boolean readOnly, LayoutInflater inflater) {
        return createTextInputView(form, field, readOnly, inflater, true);
    }

    /**
     * Uses the same read-only and "-" handling as createTextFieldView. In edit mode, however, the
     * EditText keeps its key listener and touch focus, so the user types directly and every change
     * reaches the field through its TextWatcher.
     */
    private static View createTextInputView(final Form form, final FormField field, boolean readOnly, LayoutInflater inflater, boolean isMultiline) {
        View formView = inflater.inflate(R.layout.exchange_form_field, null);
        EditText editText = (EditText) formView.findViewById(R.id.exchange_contact_edit_value_field);
        TextView textView = (TextView) formView.findViewById(R.id.exchange_contact_edit_value_field_readonly);

        String initialValue = field.getStringValue();
        if (readOnly) {
            String displayedText = initialValue;
            if (StringUtils.isNullOrEmpty(initialValue)) {
                displayedText = "-";
            }

            editText.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
            textView.setText(displayedText);
        } else {
            editText.setVisibility(View.VISIBLE);
            editText.setText(initialValue);
            // When isMultiline is false, nothing here changes the line settings, so single-line
            // behaviour comes from the layout.
            if (isMultiline) {
                //allows the editText view up to 50 lines
                editText.setMaxLines(50);
                editText.setSingleLine(false);
            }
            // The watcher is registered after setText, so the initial value is not reported to the
            // field as an edit.
            editText.addTextChangedListener(field.getTextChangedListener());

            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus)
                        if (field.getContentType() == InputType.TYPE_CLASS_PHONE) {
                            form.setKeyboardMode(FormDataInputTypeFlag.PHONE_PAD);
                        } else {
                            form.setKeyboardMode(FormDataInputTypeFlag.FULL_TYPE);
                        }
                }
            });

            textView.setVisibility(View.GONE);
        }

        TextView labolTextView = (TextView) formView.findViewById(R.id.exchange_contact_edit_field_label);
        labolTextView.setText(field.getLabelResource());

        return formView;
    }

    /**
     * The info header is display-only: the layout background takes the event's color, and the
     * organizer name and email go into two labels. No listeners are attached and no readOnly flag
     * is taken.
     */
    private static View createCalendarInfoView(final Form form, final FormField field, LayoutInflater inflater, FragmentManager fm, Fragment fragment) {
        View formView = inflater.inflate(R.layout.exchange_calendar_edit_form_info_view, null);

        TextView organizerName = (TextView) formView.findViewById(R.id.exchange_calendar_form_organizer_name);
        TextView organizerEmail = (TextView) formView.findViewById(R.id.exchange_calendar_form_organizer_email);

        // The event must be non-null, because all three assignments below read fields from it.
        Event event = field.getEvent();

        formView.setBackgroundColor(event.color);
        organizerName.setText(event.organizer);
        organizerEmail.setText(event.email);

        return formView;
    }

    /**
     * Shows an all-day checkbox and start and end date and time labels for the field's Event. In
     * read-only mode every control stays visible but disabled. The checkbox writes Event.allDay
     * and shows or hides both time labels. Each date or time label opens a picker dialog that
     * works on a Time set from the event's start or end. The start-date picker alone also gets the
     * end Time and end labels, so the two ends are linked only through that dialog.
     */
    private static View createCalendarTimeView(final Form form, final FormField field, boolean readOnly, LayoutInflater inflater, FragmentManager fragmentManager, final Fragment fragment) {
        View formView = inflater.inflate(R.layout.exchange_calendar_edit_form_time_view, null);

        TextView allDayLabel = (TextView) formView.findViewById(R.id.exchange_calendar_form_all_day);
        TextView fromLabel = (TextView) formView.findViewById(R.id.exchange_calendar_form_from);
        TextView toLabel = (TextView) formView.findViewById(R.id.exchange_calendar_form_to);

        allDayLabel.setText(R.string.exchange_calendar_event_tab_all_day);
        fromLabel.setText(R.string.exchange_calendar_event_tab_from);
        toLabel.setText(R.string.exchange_calendar_event_tab_to);

        Event event = field.getEvent();
        boolean allDayEvent = event.allDay;
        long startDateMillis = event.startMillis;
        long endDateMillis = event.endMillis;

        CheckBox allDayCheckBox = (CheckBox) formView.findViewById(R.id.exchange_calendar_form_all_day_value);
        allDayCheckBox.setEnabled(!readOnly);

        TextView startDate = (TextView) formView.findViewById(R.id.exchange_calendar_form_from_date);
        // Start and end labels are filled once from the millis read above, so later changes come
        // only from the picker dialogs that get these labels.
        startDate.setText(formatDate(startDateMillis));
        startDate.setEnabled(!readOnly);

        final TextView startTime = (TextView) formView.findViewById(R.id.exchange_calendar_form_from_time);
        startTime.setText(formatTime(startDateMillis, fragment.getActivity()));
        startTime.setEnabled(!readOnly);

        final TextView endDate = (TextView) formView.findViewById(R.id.exchange_calendar_form_to_date);
        endDate.setText(formatDate(endDateMillis));
        endDate.setEnabled(!readOnly);

        final TextView endTime = (TextView) formView.findViewById(R.id.exchange_calendar_form_to_time);
        endTime.setText(formatTime(endDateMillis, fragment.getActivity()));
        endTime.setEnabled(!readOnly);

        // All-day events start with both time labels hidden; the date labels always stay visible.
        if (allDayEvent) {
            startTime.setVisibility(View.GONE);
            endTime.setVisibility(View.GONE);
        }

        // setChecked notifies only when the state actually changes, so this listener runs during
        // setup only if the layout's initial check state differs from allDay. Either way, allDay
        // and the visibility of the time labels agree afterwards.
        allDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    field.getEvent().allDay = true;
                    startTime.setVisibility(View.GONE);
                    endTime.setVisibility(View.GONE);
                } else {
                    field.getEvent().allDay = false;
                    startTime.setVisibility(View.VISIBLE);
                    endTime.setVisibility(View.VISIBLE);
                }
            }
        });

        allDayCheckBox.setChecked(allDayEvent);

        // One mutable Time per end: the start-date and start-time pickers both get tmpTime, and
        // both end pickers get tmpTime2. Every dialog opened for the same end therefore receives
        // the same instance.
        final Time tmpTime = new Time();
        tmpTime.set(startDateMillis);

        final Time tmpTime2 = new Time();
        tmpTime2.set(endDateMillis);

        startDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(tmpTime, ((TextView) v), field.getEvent(), tmpTime2, endDate, endTime);
                // This handler casts the fragment to EditCalendarFragment, while the other three
                // use it as is. Every picker is shown on the activity's framework FragmentManager,
                // not on the support manager passed in as fragmentManager.
                datePickerDialog.show(((EditCalendarFragment) fragment).getActivity().getFragmentManager(), "exchange_datepicker");
            }
        });


        startTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The start-time picker gets only the start Time, its label and the event, not the
                // end views that the start-date picker receives.
                TimePickerDialog pickerDialog = new TimePickerDialog(tmpTime, ((TextView) v), field.getEvent());
                pickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_timepicker");
            }
        });

        endDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The end-date picker gets only its own Time, label and event, with no link back
                // to the start.
                DatePickerDialog datePickerDialog = new DatePickerDialog(tmpTime2, ((TextView) v), field.getEvent());
                datePickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_datepicker");
            }
        });


        endTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerDialog pickerDialog = new TimePickerDialog(tmpTime2, ((TextView) v), field.getEvent());
                pickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_timepicker");
            }
        });

        return formView;
    }

    /**
     * Formats epoch milliseconds using the locale of the app's current resource configuration:
     * abbreviated weekday, two-digit day of month, abbreviated month and four-digit year,
     * separated by commas. The time zone is the JVM default. A new SimpleDateFormat is made per
     * call, so no formatter instance is shared between callers.
     */
    static String formatDate(long date) {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd, MMM, yyyy", K9.app.getResources().getConfiguration().locale);
        return sdf.format(new Date(date));
    }

    /**
     * Follows the device's 24-hour setting: 14:05 becomes "14:05" in 24-hour mode and "02:05 PM"
     * otherwise. Uses the default locale.
     */
    static String formatTime(long date, Context context) {
        // The 12-hour pattern uses hh, which zero-pads hours 1 to 9 and shows midnight as 12 with
        // the AM marker.
        String timeFormat = "hh:mm a";
        if (DateFormat.is24HourFormat(context)) {
            timeFormat = "HH:mm";
        }

        SimpleDateFormat stf = new SimpleDateFormat(timeFormat);

        return stf.format(new Date(date));
    }

    /**
     * Builds the attendee section. In edit mode an add row sits above the list: a name box that
     * autocompletes from formField.getAvailableAttendees(), a role spinner and an add button. In
     * read-only mode the add row is hidden. The list itself is always drawn by populateAttendees
     * into the attendees container inside this view.
     */
    private static View createAttendeesView(final Form form, final FormField field, final boolean readOnly, final LayoutInflater inflater, final FragmentManager fragmentManager, final Fragment fragment) {
        // The cast requires CALENDAR_ATTENDEES_VIEW fields to be FormFieldAttendees instances,
        // otherwise ClassCastException is thrown before anything is inflated.
        final FormFieldAttendees formField = (FormFieldAttendees) field;

        final View formView = inflater.inflate(R.layout.exchange_calendar_edit_form_attendees_view, null);
        View addAttendee = formView.findViewById(R.id.exchange_calendar_form_attendee_add);

        if (readOnly) {
            addAttendee.setVisibility(View.GONE);
        } else {
            View addAttendeeLabelView = addAttendee.findViewById(R.id.exchange_calendar_form_attendee_add_label);
            // The add-row heading reuses the separator layout, so its TextView is found by the
            // separator label id inside the included view.
            TextView addAttendeeLabel = (TextView) addAttendeeLabelView.findViewById(R.id.exchange_form_separator_label);
            addAttendeeLabel.setText(R.string.exchange_calendar_attendees_tab_add_new_attendee);

            final AutoCompleteTextView attendeeAutoCompleteTextView = (AutoCompleteTextView) formView.findViewById(R.id.exchange_calendar_form_attendee_add_name);
            AttendeeAutoCompleteTextViewAdapter attendeeAutoCompleteTextAdapter = new AttendeeAutoCompleteTextViewAdapter(fragment.getActivity(),
                        R.layout.exchange_calendar_edit_form_attendee_adapter_view, formField.getAvailableAttendees());

            attendeeAutoCompleteTextView.setAdapter(attendeeAutoCompleteTextAdapter);

            final ImageView addButton = (ImageView) formView.findViewById(R.id.exchange_calendar_form_attendee_add_button);
            final Spinner attendeeAddType = (Spinner) formView.findViewById(R.id.exchange_calendar_form_attendee_add_type_value);

            // The typed "name", <email> text is split into name and email; the attendee type is
            // the chosen role + 1, so the spinner entries follow the type codes 1, 2, 3 that
            // populateAttendees groups on.
            addButton.setOnClickListener(new FormViewFactory$10(attendeeAutoCompleteTextView, formField, formView, inflater, readOnly, attendeeAddType));

            // The role spinner lists formField.getValues(). Positions in it are what the add
            // button turns into attendee type codes.
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, formField.getValues());
            spinnerAdapter.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
            attendeeAddType.setAdapter(spinnerAdapter);
            attendeeAddType.setOnItemSelectedListener(new FormViewFactory$11(formField));

            // The listener is set before setSelection, so the callback for the restored index also
            // passes through it.
            attendeeAddType.setSelection(formField.getSelectedIndex());
        }

        // Runs in both modes. In read-only mode with no attendees it returns early and leaves the
        // container as inflated.
        populateAttendees(formView, inflater, formField, readOnly);

        return formView;
    }

    /**
     * Redraws the attendee container from formField.getAttendees(). Attendees are split by type
     * code 1, 2 or 3, each group is sorted with AttendeeStatusComparator, and the groups are
     * appended in the order required, optional, resource, each under its own header. The container
     * is cleared first, so calling this again after the list changes redraws it without
     * duplicates. The one case that returns before clearing is read-only with an empty list.
     */
    static void populateAttendees(View formView, LayoutInflater inflater, FormFieldAttendees formField, boolean readOnly) {
        if(formField.getAttendees().isEmpty() && readOnly) {
            return;
        }

        List<Attendee> required = new ArrayList<Attendee>();
        List<Attendee> optional = new ArrayList<Attendee>();
        List<Attendee> resource = new ArrayList<Attendee>();

        for(Attendee attendee : formField.getAttendees()) {
            if(attendee.getAttendeeType() == 1) {
                required.add(attendee);
            } else if(attendee.getAttendeeType() == 2) {
                optional.add(attendee);
            } else if(attendee.getAttendeeType() == 3) {
                resource.add(attendee);
            } else {
                // Any type code other than 1, 2 or 3, including 0, goes into the required group,
                // so every attendee is drawn exactly once.
                required.add(attendee);
            }
        }

        LinearLayout ver = (LinearLayout) formView.findViewById(R.id.exchange_calendar_form_attendee_attendees);
        // removeAllViews drops the rows from an earlier call; invalidate asks for the emptied
        // container to be redrawn.
        ver.removeAllViews();
        ver.invalidate();


        //order attendees list by status, they are presented firstly by their type
        Collections.sort(required, new FormViewFactory$AttendeeStatusComparator());
        Collections.sort(optional, new FormViewFactory$AttendeeStatusComparator());
        Collections.sort(resource, new FormViewFactory$AttendeeStatusComparator());

        // The last argument only chooses the header text. Because addAttendeeGroup returns at once
        // for an empty group, empty groups add neither a header nor rows.
        FormViewFactory.addAttendeeGroup(ver, formField, inflater, required, readOnly, 1);
        FormViewFactory.addAttendeeGroup(ver, formField, inflater, optional, readOnly, 2);
        FormViewFactory.addAttendeeGroup(ver, formField, inflater, resource, readOnly, 3);
    }

    /**
     * Appends one header and then one row per attendee to ll, keeping the list order. Each row
     * shows name, email and a status swatch, plus a remove button in edit mode. attendees is this
     * group's own sorted list, separate from formField.getAttendees(), and a removal takes the
     * attendee out of both.
     */
    private static void addAttendeeGroup(final LinearLayout ll, final FormFieldAttendees formField, final LayoutInflater inflater, final List<Attendee> attendees, final boolean readOnly, int type) {
        if (attendees.isEmpty()) {
            return;
        }

        // Each case inflates its own separator. A type outside 1 to 3 adds the rows with no
        // header.
        switch (type) {
            case 1:
                View attendeeSeparator = inflater.inflate(R.layout.exchange_form_separator, null);
                TextView separatorTextView = (TextView) attendeeSeparator.findViewById(R.id.exchange_form_separator_label);
                separatorTextView.setText(R.string.exchange_calendar_attendees_tab_attendee_required);

                ll.addView(attendeeSeparator);

                break;

            case 2:
                attendeeSeparator = inflater.inflate(R.layout.exchange_form_separator, null);
                separatorTextView = (TextView) attendeeSeparator.findViewById(R.id.exchange_form_separator_label);
                separatorTextView.setText(R.string.exchange_calendar_attendees_tab_attendee_optional);

                ll.addView(attendeeSeparator);

                break;

            case 3:
                attendeeSeparator = inflater.inflate(R.layout.exchange_form_separator, null);
                separatorTextView = (TextView) attendeeSeparator.findViewById(R.id.exchange_form_separator_label);
                separatorTextView.setText(R.string.exchange_calendar_attendees_tab_attendee_resource);

                ll.addView(attendeeSeparator);

                break;
        }

        for (final Attendee attendee : attendees) {
            View row = inflater.inflate(R.layout.exchange_calendar_edit_form_attendees_row, null);
            TextView attendeeName = (TextView) row.findViewById(R.id.exchange_calendar_edit_form_attendee_row_name);
            TextView attendeeEmail = (TextView) row.findViewById(R.id.exchange_calendar_edit_form_attendee_row_email);
            attendeeName.setText(attendee.getName());
            attendeeEmail.setText(attendee.getEmail());

            ImageView attendeeStatus = (ImageView) row.findViewById(R.id.exchange_calendar_edit_form_attendee_row_status);
            // Only status codes 2, 3 and 4 get a colored swatch, taken from the tentative,
            // accepted and declined color resources. Every other code, including 0, hides the
            // swatch with GONE, so it takes no space.
            if (attendee.getAttendeeStatus() == 2 || attendee.getAttendeeStatus() == 3 || attendee.getAttendeeStatus() == 4) {

                if (attendee.getAttendeeStatus() == 3) {
                    attendeeStatus.setBackgroundColor(K9.app.getResources().getColor(R.color.exchange_calendar_attendee_status_accepted));
                }

                if (attendee.getAttendeeStatus() == 2) {
                    attendeeStatus.setBackgroundColor(K9.app.getResources().getColor(R.color.exchange_calendar_attendee_status_tentative));
                }

                if (attendee.getAttendeeStatus() == 4) {
                    attendeeStatus.setBackgroundColor(K9.app.getResources().getColor(R.color.exchange_calendar_attendee_status_declined));
                }

                attendeeStatus.setVisibility(View.VISIBLE);
            } else {
                attendeeStatus.setVisibility(View.GONE);
            }

            if(!readOnly) {
                ImageView remove = ((ImageView) row.findViewById(R.id.exchange_calendar_form_attendee_remove_button));
                remove.setVisibility(View.VISIBLE);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        formField.getAttendees().remove(attendee);
                        attendees.remove(attendee);
                        // ll is the container populateAttendees found by the attendees id, and
                        // findViewById also checks the view's own id. So this call finds ll itself
                        // and redraws the remaining attendees in place.
                        FormViewFactory.populateAttendees(ll, inflater, formField, readOnly);
                    }
                });
            }

            // Each row is added as soon as it is built, so rows appear in the same order as the
            // sorted group list.
            ll.addView(row);
            ll.invalidate();
        }
    }

    /**
     * Builds the recurrence section: a pattern-type spinner over formField.getValues(), then the
     * pattern and range controls bound by bindRecurrencePattern on the same view. In read-only
     * mode the spinner is disabled rather than hidden, so the chosen type stays visible.
     */
    private static View createRecurrenceView(final Form form, final FormField field, final boolean readOnly, LayoutInflater inflater, FragmentManager fragmentManager, final Fragment fragment) {
        // The cast requires CALENDAR_RECURRENCE_VIEW fields to be FormFieldRecurrence instances.
        final FormFieldRecurrence formField = (FormFieldRecurrence) field;

        final View formView = inflater.inflate(R.layout.exchange_calendar_edit_form_recurrence_view, null);
        final Spinner recurrenceType = (Spinner) formView.findViewById(R.id.exchange_calendar_form_recurrence_type_value);

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, formField.getValues());
        spinnerAdapter.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
        recurrenceType.setAdapter(spinnerAdapter);
        // Choosing a pattern type sets the recurrence's type, then rebinds the pattern section on
        // the same view.
        recurrenceType.setOnItemSelectedListener(new FormViewFactory$13(formField, formView, readOnly, fragment));

        // The selection is set after the listener, so the spinner's first callback for this index
        // also runs that listener and rebinds the pattern section.
        recurrenceType.setSelection(formField.getSelectedIndex());
        if (readOnly) {
                recurrenceType.setEnabled(false);
        }

        // When a current recurrence exists it is passed to setRecurrence before binding, so the
        // binding reads from it through getRecurrence. Otherwise the recurrence the field already
        // holds is bound as it is.
        if(formField.getCurrentRecurrence() != null) {
            formField.setRecurrence(formField.getCurrentRecurrence());
            bindRecurrencePattern(formView, formField, readOnly, fragment);
        } else {
            bindRecurrencePattern(formView, formField, readOnly, fragment);
        }

        return formView;
    }

    /**
     * Shows the controls for formField.getRecurrence().getType(). A negative type hides the
     * pattern and range sections and binds nothing more. Otherwise selectRecurrencePatternLayout
     * shows one pattern layout, the matching case fills it, and bindRecurrenceDetails binds the
     * end-of-range rows. Cases fill in missing interval, day, week or month values from the event
     * start, so rendering also changes the recurrence. Types 0, 1, 2, 3, 5 and 6 have cases; any
     * other non-negative type shows no pattern layout but still binds the range.
     */
    static void bindRecurrencePattern(final View formView, final FormFieldRecurrence formField, final boolean readOnly, final Fragment fragment) {
        int patternType = formField.getRecurrence().getType();

        // Types below zero mean there is no repeat pattern, so both headers and both sections are
        // hidden together.
        if(patternType < 0) {
            FormViewFactory.setRecurrencePatternVisibility(formView, View.GONE);
        } else {
            FormViewFactory.setRecurrencePatternVisibility(formView, View.VISIBLE);

            LinearLayout layout = FormViewFactory.selectRecurrencePatternLayout(formView, patternType);

            switch (patternType) {
            case 0:
                TextView label = (TextView) layout.findViewById(R.id.exchange_contact_edit_field_label);
                EditText editText = (EditText) layout.findViewById(R.id.exchange_contact_edit_value_field);
                TextView textView = (TextView) layout.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                // Daily has only an interval row. It is bound the same way as the interval rows of
                // the weekly, monthly and monthly-nth patterns.
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_interval_daily);
                if(readOnly) {
                    editText.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    String displayedText = "";
                    // In read-only mode an interval of 0 or less shows as an empty string. Edit
                    // mode below shows 1 instead, the same fallback the watcher uses for empty
                    // text.
                    if(formField.getRecurrence().getInterval() > 0) {
                        displayedText = String.valueOf(formField.getRecurrence().getInterval());
                    }

                    textView.setText(displayedText);
                } else {
                    textView.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    // TYPE_NUMBER_FLAG_DECIMAL alone is a flag with no input class. The
                    // DigitsKeyListener set next also applies its own input type, and it accepts
                    // only the digits 0 to 9, so no sign or decimal point can be typed.
                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    // Runs after every edit. Empty text stores interval 1, and any other text is
                    // parsed with Integer.valueOf, which throws NumberFormatException for values
                    // past Integer.MAX_VALUE, e.g. eleven nines.
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            int interval = 1;
                            if(StringUtils.isNullOrEmpty(s.toString())) {
                                interval = 1;
                            } else {
                                interval = Integer.valueOf(s.toString());
                            }
                            formField.getRecurrence().setInterval(interval);
                        }
                    });
                    // The watcher is added before this setText, so the initial text also passes
                    // through it: a stored interval of 0 or less is shown as 1 and written back to
                    // the recurrence as 1.
                    String displayedText = "1";
                    if(formField.getRecurrence().getInterval() > 0) {
                        displayedText = String.valueOf(formField.getRecurrence().getInterval());
                    }

                    editText.setText(displayedText);
                }

                //daily recurrence has no extra settings
                break;
            case 1:
                // The weekly layout has two rows: an interval row, bound like the daily one, and a
                // weekdays row below it.
                LinearLayout weeklyInterval = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_weekly_interval);

                label = (TextView) weeklyInterval.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) weeklyInterval.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) weeklyInterval.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_interval_weekly);

                if(readOnly) {
                    editText.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    String displayedText = "";
                    if(formField.getRecurrence().getInterval() > 0) {
                        displayedText = String.valueOf(formField.getRecurrence().getInterval());
                    }

                    textView.setText(displayedText);
                } else {
                    textView.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            int interval = 1;
                            if(StringUtils.isNullOrEmpty(s.toString())) {
                                interval = 1;
                            } else {
                                interval = Integer.valueOf(s.toString());
                            }
                            formField.getRecurrence().setInterval(interval);
                        }
                    });


                    String displayedText = "1";
                    if(formField.getRecurrence().getInterval() > 0) {
                        displayedText = String.valueOf(formField.getRecurrence().getInterval());
                    }

                    editText.setText(displayedText);
                }

                LinearLayout weeklyDays = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_weekly_days);

                textView = (TextView) weeklyDays.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                editText = (EditText) weeklyDays.findViewById(R.id.exchange_contact_edit_value_field);

                // When no weekday text is stored, the event start's weekday is used.
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and minus 1 gives
                // 0 to 6; e.g. Wednesday is 4, then 3, then mask 0x08. The mask becomes the
                // recurrence's dayOfWeek, and each positive entry from EasUtils.toWeekdayBits
                // checks that slot of the seven-slot array passed to setSelectedAnswers.
                if(StringUtils.isNullOrEmpty(formField.getStringValue())) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(formField.getEvent().startMillis));

                    int day = (calendar.get(Calendar.DAY_OF_WEEK) - 1);
                    day = FormViewFactory.toDayMask(day);

                    boolean[] daysOfWeek = new boolean[7];
                    int[] days = EasUtils.toWeekdayBits(day);

                    for (int i = 0; i < days.length; i++) {
                        if (days[i] > 0) {
                            daysOfWeek[i] = true;
                        }
                    }

                    formField.getRecurrence().setDayOfWeek(day);
                    formField.setSelectedAnswers(daysOfWeek);
                }

                // Read only after the defaulting step above has run.
                String initialValue = formField.getStringValue();
                if(readOnly) {
                    String displayedText = initialValue;
                    if (StringUtils.isNullOrEmpty(initialValue)) {
                        displayedText = "-";
                    }

                    editText.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(displayedText);

                } else {
                    // Edit mode uses the same click-only pattern as createTextFieldView: no key
                    // listener and no touch focus, so a tap opens the weekday chooser instead of
                    // the keyboard.
                    editText.setVisibility(View.VISIBLE);
                    editText.setText(initialValue);
                    // The field's watcher is added after setText, so filling in the initial
                    // weekday text is not reported as an edit.
                    editText.addTextChangedListener(formField.getTextChangedListener());

                    editText.setKeyListener(null);
                    editText.setFocusableInTouchMode(false);
                    editText.setOnClickListener(new FormViewFactory$16(fragment, formField));

                    textView.setVisibility(View.GONE);
                }


                TextView labelTextView = (TextView) weeklyDays.findViewById(R.id.exchange_contact_edit_field_label);
                labelTextView.setText(R.string.exchange_calendar_recurrence_tab_recurrence_day_of_week);

                break;
            case 2:
                // Monthly (type 2) has an interval row, bound like the daily one, and a
                // day-of-month spinner.
                LinearLayout monthlyInterval = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_monthly_interval);

                label = (TextView) monthlyInterval.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) monthlyInterval.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) monthlyInterval.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_interval_monthly);

                if(readOnly) {
                    editText.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    String displayedText = "";
                    if(formField.getRecurrence().getInterval() > 0) {
                        displayedText = String.valueOf(formField.getRecurrence().getInterval());
                    }

                    textView.setText(displayedText);
                } else {
                    textView.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            int interval = 1;
                            if(StringUtils.isNullOrEmpty(s.toString())) {
                                interval = 1;
                            } else {
                                interval = Integer.valueOf(s.toString());
                            }
                            formField.getRecurrence().setInterval(interval);
                        }
                    });

                    String displayedText = "1";
                    if(formField.getRecurrence().getInterval() > 0) {
                        displayedText = String.valueOf(formField.getRecurrence().getInterval());
                    }

                    editText.setText(displayedText);
                }

                /**
                 * Monthly recurrence by the day of month
                 */
                LinearLayout monthlyDay = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_monthly_day);

                label = (TextView) monthlyDay.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) monthlyDay.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) monthlyDay.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                final Spinner spinner = (Spinner) monthlyDay.findViewById(R.id.exchange_contact_edit_value_field_combobox);
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_day_of_month);
                editText.setVisibility(View.GONE);

                // The listener stores position + 1 and the binding below selects day - 1, so
                // spinner position 0 stands for day 1 of the month.
                String[] days = formView.getContext().getResources().getStringArray(R.array.exchange_calendar_month_days);
                List<String> daysList = new ArrayList<String>(Arrays.asList(days));
                ArrayAdapter<String> spinnerAdapter2 = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, daysList);
                spinnerAdapter2.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
                spinner.setAdapter(spinnerAdapter2);
                // The listener is attached before setSelection, so restoring the stored day also
                // writes that same day back through it.
                spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        formField.getRecurrence().setDayOfMonth(position + 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // A day of month below 1 means none is stored, so the event start's day is used.
                // Time.set uses the Time's default zone, and monthDay is already 1-based, so it is
                // stored as it is.
                if(formField.getRecurrence().getDayOfMonth() < 1) {
                    Time date = new Time();
                    date.set(formField.getEvent().startMillis);
                    formField.getRecurrence().setDayOfMonth(date.monthDay);
                }

                if(readOnly) {
                    spinner.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    // The stored day must lie between 1 and the number of entries in the
                    // month-days array, or get(day - 1) throws IndexOutOfBoundsException.
                    textView.setText(daysList.get(formField.getRecurrence().getDayOfMonth() - 1));
                } else {
                    spinner.setVisibility(View.VISIBLE);
                    spinner.setSelection(formField.getRecurrence().getDayOfMonth() - 1);
                    textView.setVisibility(View.GONE);
                }

                break;
            case 3:
                /**
                 * Monthly recurrence by day of week
                 */
                LinearLayout monthlyDayWeek = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_monthly_nth_interval);

                label = (TextView) monthlyDayWeek.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) monthlyDayWeek.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) monthlyDayWeek.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_interval_monthly);

                if(readOnly) {
                    editText.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    String displayedText = "";
                    if(formField.getRecurrence().getInterval() > 0) {
                        displayedText = String.valueOf(formField.getRecurrence().getInterval());
                    }

                    textView.setText(displayedText);
                } else {
                    textView.setVisibility(View.GONE);
                    editText.setVisibility(View.VISIBLE);
                    editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                        }

                        @Override
                        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
                        }

                        @Override
                        public void afterTextChanged(final Editable s) {
                            int interval = 1;
                            if(StringUtils.isNullOrEmpty(s.toString())) {
                                interval = 1;
                            } else {
                                interval = Integer.valueOf(s.toString());
                            }
                            formField.getRecurrence().setInterval(interval);
                        }
                    });

                    String displayedText = "1";
                    if(formField.getRecurrence().getInterval() > 0) {
                        displayedText = String.valueOf(formField.getRecurrence().getInterval());
                    }

                    editText.setText(displayedText);
                }

                LinearLayout monthlyNthWeek = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_monthly_nth_week);

                label = (TextView) monthlyNthWeek.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) monthlyNthWeek.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) monthlyNthWeek.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                final Spinner spinner2 = (Spinner) monthlyNthWeek.findViewById(R.id.exchange_contact_edit_value_field_combobox);
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_week_of_month);
                editText.setVisibility(View.GONE);

                String[] weeks = formView.getContext().getResources().getStringArray(R.array.exchange_calendar_month_weeks);
                List<String> weeksList = new ArrayList<String>(Arrays.asList(weeks));
                ArrayAdapter<String> spinnerAdapter3 = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, weeksList);
                spinnerAdapter3.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
                spinner2.setAdapter(spinnerAdapter3);
                spinner2.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        formField.getRecurrence().setWeekOfMonth(position + 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // A week of month below 1 is filled from DAY_OF_WEEK_IN_MONTH, which counts 7-day
                // blocks from the first of the month: day 15 gives (15 - 1) / 7 + 1 = 3, and day
                // 29 gives 5.
                if(formField.getRecurrence().getWeekOfMonth() < 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(formField.getEvent().startMillis));

                    int dayOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                    formField.getRecurrence().setWeekOfMonth(dayOfMonth);
                }

                if(readOnly) {
                    spinner2.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    // The stored week must be between 1 and the length of the month-weeks array
                    // for this lookup to succeed.
                    textView.setText(weeksList.get(formField.getRecurrence().getWeekOfMonth() - 1));
                } else {
                    spinner2.setVisibility(View.VISIBLE);
                    spinner2.setSelection(formField.getRecurrence().getWeekOfMonth() - 1);
                    textView.setVisibility(View.GONE);
                }


                LinearLayout monthlyNthDayWeek = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_monthly_nth_day);

                label = (TextView) monthlyNthDayWeek.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) monthlyNthDayWeek.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) monthlyNthDayWeek.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                final Spinner spinner3 = (Spinner) monthlyNthDayWeek.findViewById(R.id.exchange_contact_edit_value_field_combobox);
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_day_of_week);
                editText.setVisibility(View.GONE);

                String[] monthDays = formView.getContext().getResources().getStringArray(R.array.exchange_calendar_week_days);
                List<String> monthDaysList = new ArrayList<String>(Arrays.asList(monthDays));
                ArrayAdapter<String> spinnerAdapter4 = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, monthDaysList);
                spinnerAdapter4.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
                spinner3.setAdapter(spinnerAdapter4);
                spinner3.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        // The weekday is stored as a one-bit mask: position 0 gives 0x01, position
                        // 3 gives 0x08, position 6 gives 0x40. toDayIndex maps it back when the
                        // row is bound again.
                        formField.getRecurrence().setDayOfWeek(FormViewFactory.toDayMask(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // A dayOfWeek below 1 means none is stored. The start's DAY_OF_WEEK minus 1
                // chooses the bit, e.g. Friday is 6, then 5, then 0x20.
                if(formField.getRecurrence().getDayOfWeek() < 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(formField.getEvent().startMillis));

                    int day =  calendar.get(Calendar.DAY_OF_WEEK);
                    formField.getRecurrence().setDayOfWeek(FormViewFactory.toDayMask(day - 1));
                }

                if(readOnly) {
                    spinner3.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    // toDayIndex understands only single-bit masks; any other stored value shows
                    // the last entry, index 6.
                    textView.setText(monthDaysList.get(FormViewFactory.toDayIndex(formField.getRecurrence().getDayOfWeek())));
                } else {
                    spinner3.setVisibility(View.VISIBLE);
                    spinner3.setSelection(FormViewFactory.toDayIndex(formField.getRecurrence().getDayOfWeek()));
                    textView.setVisibility(View.GONE);
                }

                break;
            case 5:

                // Yearly (type 5) is a day-of-month spinner plus a month-of-year spinner, both
                // using the same position-plus-one storage as the monthly day.
                LinearLayout yearlyDay = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_yearly_day);

                label = (TextView) yearlyDay.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) yearlyDay.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) yearlyDay.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                final Spinner spinner4 = (Spinner) yearlyDay.findViewById(R.id.exchange_contact_edit_value_field_combobox);

                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_day_of_month);
                editText.setVisibility(View.GONE);

                String[] yearDays = formView.getContext().getResources().getStringArray(R.array.exchange_calendar_month_days);
                List<String> yearDaysList = new ArrayList<String>(Arrays.asList(yearDays));
                ArrayAdapter<String> spinnerAdapter5 = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, yearDaysList);
                spinnerAdapter5.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
                spinner4.setAdapter(spinnerAdapter5);
                spinner4.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        formField.getRecurrence().setDayOfMonth(position + 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // As with monthly, a missing day is taken from the event start's 1-based monthDay.
                if(formField.getRecurrence().getDayOfMonth() < 1) {
                    Time time = new Time();
                    time.set(formField.getEvent().startMillis);
                    formField.getRecurrence().setDayOfMonth(time.monthDay);
                }

                if(readOnly) {
                    spinner4.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(yearDaysList.get(formField.getRecurrence().getDayOfMonth() - 1));
                } else {
                    spinner4.setVisibility(View.VISIBLE);
                    spinner4.setSelection(formField.getRecurrence().getDayOfMonth() - 1);
                    textView.setVisibility(View.GONE);
                }

                //month of the year
                LinearLayout yearlyMonth = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_yearly_month);

                label = (TextView) yearlyMonth.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) yearlyMonth.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) yearlyMonth.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                final Spinner spinner5 = (Spinner) yearlyMonth.findViewById(R.id.exchange_contact_edit_value_field_combobox);

                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_month_of_year);
                editText.setVisibility(View.GONE);

                String[] monthDays2 = formView.getContext().getResources().getStringArray(R.array.exchange_calendar_year_months);
                List<String> monthDaysList2 = new ArrayList<String>(Arrays.asList(monthDays2));
                ArrayAdapter<String> spinnerAdapte6 = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, monthDaysList2);
                spinnerAdapte6.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
                spinner5.setAdapter(spinnerAdapte6);
                spinner5.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        formField.getRecurrence().setMonthOfYear(position + 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Time.month is 0-based, so the start's month is stored as month + 1, and a stored
                // month m is shown at position m - 1. A start in month index 2 is stored as 3 and
                // selected at position 2.
                if(formField.getRecurrence().getMonthOfYear() < 1) {
                    Time time = new Time();
                    time.set(formField.getEvent().startMillis);
                    formField.getRecurrence().setMonthOfYear(time.month + 1);
                }

                if(readOnly) {
                    spinner5.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(monthDaysList2.get(formField.getRecurrence().getMonthOfYear() - 1));
                } else {
                    spinner5.setVisibility(View.VISIBLE);
                    spinner5.setSelection(formField.getRecurrence().getMonthOfYear() - 1);
                    textView.setVisibility(View.GONE);
                }

                break;
            case 6:
                // Yearly-nth (type 6) combines three spinners: week of month and weekday, as in
                // monthly-nth, plus month of year, as in yearly.
                LinearLayout yearlyWeek = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_yearly_nth_week);

                label = (TextView) yearlyWeek.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) yearlyWeek.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) yearlyWeek.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                final Spinner spinner6 = (Spinner) yearlyWeek.findViewById(R.id.exchange_contact_edit_value_field_combobox);
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_week_of_month);
                editText.setVisibility(View.GONE);

                String[] weeks2 = formView.getContext().getResources().getStringArray(R.array.exchange_calendar_month_weeks);
                List<String> weeksList2 = new ArrayList<String>(Arrays.asList(weeks2));
                ArrayAdapter<String> spinnerAdapter7 = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, weeksList2);
                spinnerAdapter7.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
                spinner6.setAdapter(spinnerAdapter7);
                spinner6.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        formField.getRecurrence().setWeekOfMonth(position + 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Same DAY_OF_WEEK_IN_MONTH default as the monthly-nth case, taken from the event
                // start.
                if(formField.getRecurrence().getWeekOfMonth() < 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(formField.getEvent().startMillis));

                    int dayOfMonth = calendar.get(Calendar.DAY_OF_WEEK_IN_MONTH);
                    formField.getRecurrence().setWeekOfMonth(dayOfMonth);
                }

                if(readOnly) {
                    spinner6.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(weeksList2.get(formField.getRecurrence().getWeekOfMonth() - 1));
                } else {
                    spinner6.setVisibility(View.VISIBLE);
                    spinner6.setSelection(formField.getRecurrence().getWeekOfMonth() - 1);
                    textView.setVisibility(View.GONE);
                }

                /**
                 * Day of the week for year
                 */
                LinearLayout yearlyDayWeek = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_yearly_nth_day);

                label = (TextView) yearlyDayWeek.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) yearlyDayWeek.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) yearlyDayWeek.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                final Spinner spinner7 = (Spinner) yearlyDayWeek.findViewById(R.id.exchange_contact_edit_value_field_combobox);
                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_day_of_week);
                editText.setVisibility(View.GONE);

                String[] monthDays3 = formView.getContext().getResources().getStringArray(R.array.exchange_calendar_week_days);
                List<String> monthDaysList3 = new ArrayList<String>(Arrays.asList(monthDays3));
                ArrayAdapter<String> spinnerAdapter8 = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, monthDaysList3);
                spinnerAdapter8.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
                spinner7.setAdapter(spinnerAdapter8);
                spinner7.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        formField.getRecurrence().setDayOfWeek(FormViewFactory.toDayMask(position));
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Same weekday default as monthly-nth: the start's Calendar weekday minus 1,
                // turned into a one-bit mask.
                if(formField.getRecurrence().getDayOfWeek() < 1) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date(formField.getEvent().startMillis));

                    int day =  calendar.get(Calendar.DAY_OF_WEEK);
                    formField.getRecurrence().setDayOfWeek(FormViewFactory.toDayMask(day - 1));
                }

                if(readOnly) {
                    spinner7.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(monthDaysList3.get(FormViewFactory.toDayIndex(formField.getRecurrence().getDayOfWeek())));
                } else {
                    spinner7.setVisibility(View.VISIBLE);
                    spinner7.setSelection(FormViewFactory.toDayIndex(formField.getRecurrence().getDayOfWeek()));
                    textView.setVisibility(View.GONE);
                }

                /**
                 * Month of the year for nth
                 */

                LinearLayout yearlyMonthNth = (LinearLayout) layout.findViewById(R.id.exchange_calendar_form_recurrence_pattern_yearly_nth_month);

                label = (TextView) yearlyMonthNth.findViewById(R.id.exchange_contact_edit_field_label);
                editText = (EditText) yearlyMonthNth.findViewById(R.id.exchange_contact_edit_value_field);
                textView = (TextView) yearlyMonthNth.findViewById(R.id.exchange_contact_edit_value_field_readonly);
                final Spinner spinner8 = (Spinner) yearlyMonthNth.findViewById(R.id.exchange_contact_edit_value_field_combobox);

                label.setText(R.string.exchange_calendar_recurrence_tab_recurrence_month_of_year);
                editText.setVisibility(View.GONE);

                String[] monthDays4 = formView.getContext().getResources().getStringArray(R.array.exchange_calendar_year_months);
                List<String> monthDaysList4 = new ArrayList<String>(Arrays.asList(monthDays4));
                ArrayAdapter<String> spinnerAdapte9 = new ArrayAdapter<String>(fragment.getActivity(), R.layout.exchange_contact_form_spinner_item, monthDaysList4);
                spinnerAdapte9.setDropDownViewResource(R.layout.exchange_contact_form_spinner_item_dropdown);
                spinner8.setAdapter(spinnerAdapte9);
                spinner8.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                        formField.getRecurrence().setMonthOfYear(position + 1);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Same 0-based to 1-based month conversion as the yearly case.
                if(formField.getRecurrence().getMonthOfYear() < 1) {
                    Time time = new Time();
                    time.set(formField.getEvent().startMillis);

                    formField.getRecurrence().setMonthOfYear(time.month + 1);
                }

                if(readOnly) {
                    spinner8.setVisibility(View.GONE);
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(monthDaysList4.get(formField.getRecurrence().getMonthOfYear() - 1));
                } else {
                    spinner8.setVisibility(View.VISIBLE);
                    spinner8.setSelection(formField.getRecurrence().getMonthOfYear() - 1);
                    textView.setVisibility(View.GONE);
                }

                break;
            }

            // Reached only for a non-negative type, so the range rows are bound only while the
            // sections are visible.
            FormViewFactory.bindRecurrenceDetails(formView, formField, readOnly, fragment);
        }
    }

    /**
     * Currently binds only the end-of-range rows.
     */
    private static void bindRecurrenceDetails(View formView, FormFieldRecurrence formField, boolean readOnly, Fragment fragment) {
        FormViewFactory.bindRecurrenceTimeRange(formView, formField, readOnly, fragment);
    }

    /**
     * Binds the three end-of-range rows (no end, a count of occurrences, an until date) from
     * formField.getTimeRangeType(). The chosen row's radio is checked and its input is live, while
     * the other rows are unchecked and show a disabled or read-only value. When a radio is
     * checked, its listener stores the new type and calls this method again on the same root, so
     * the rows are redrawn for that type. The view must be built with the recurrence layout so
     * that all three rows are found.
     */
    static void bindRecurrenceTimeRange(final View root, final FormFieldRecurrence formField, final boolean readOnly, final Fragment fragment) {
        TimeRangeType timeType = formField.getTimeRangeType();

        LinearLayout noEnd = (LinearLayout) root.findViewById(R.id.exchange_calendar_form_recurrence_time_no_end);
        LinearLayout occurrences = (LinearLayout) root.findViewById(R.id.exchange_calendar_form_recurrence_time_occurrences);
        LinearLayout until = (LinearLayout) root.findViewById(R.id.exchange_calendar_form_recurrence_time_until);

        TextView noEndTextView = (TextView) noEnd.findViewById(R.id.exchange_contact_edit_field_label);
        TextView occurrencesTextView = (TextView) occurrences.findViewById(R.id.exchange_contact_edit_field_label);
        TextView untilTextView = (TextView) until.findViewById(R.id.exchange_contact_edit_field_label);

        noEndTextView.setText(R.string.exchange_calendar_recurrence_tab_recurrence_time_no_end);
        occurrencesTextView.setText(R.string.exchange_calendar_recurrence_tab_recurrence_time_occurrences);
        untilTextView.setText(R.string.exchange_calendar_recurrence_tab_recurrence_time_until);

        RadioButton noEndRadio = (RadioButton) noEnd.findViewById(R.id.exchange_contact_edit_field_radio);

        RadioButton occurrencesRadio = (RadioButton) occurrences.findViewById(R.id.exchange_contact_edit_field_radio);
        EditText occurrencesEditText = (EditText) occurrences.findViewById(R.id.exchange_contact_edit_value_field);
        TextView occurrencesTextView2 = (TextView) occurrences.findViewById(R.id.exchange_contact_edit_value_field_readonly);

        // Both inputs start visible, and each case below then hides or disables what it does not
        // use.
        occurrencesEditText.setVisibility(View.VISIBLE);

        RadioButton untilRadio = (RadioButton) until.findViewById(R.id.exchange_contact_edit_field_radio);
        TextView untilEditText = (TextView) until.findViewById(R.id.exchange_contact_time_value_field);

        untilEditText.setVisibility(View.VISIBLE);

        // Checks are set before the listeners below are attached again. On a rebind the listeners
        // from the earlier call are still attached, but they act only when isChecked is true, and
        // the radio checked here is the one already checked, so no further rebind starts.
        switch (timeType) {
        case NO_END:
            occurrencesRadio.setChecked(false);

            occurrencesEditText.setVisibility(View.GONE);
            occurrencesTextView2.setVisibility(View.VISIBLE);
            // An occurrence count below 1 is displayed as 1. The ternary mixes a String and an
            // int, so String.valueOf receives an Object.
            occurrencesTextView2.setText(String.valueOf(formField.getRecurrence().getOccurrences() < 1 ? "1" : formField.getRecurrence().getOccurrences()));

            untilRadio.setChecked(false);

            untilEditText.setEnabled(false);
            // With no until date stored, the shown default is the event end plus 86400000 ms,
            // exactly 24 hours later. The same default is used in all three cases and for the
            // picker's starting Time below.
            untilEditText.setText(formatDate(formField.getRecurrence().getUntil() == null ? formField.getEvent().endMillis + 86400000L : formField.getRecurrence().getUntil().getTime()));

            noEndRadio.setChecked(true);
            if (readOnly) {
                noEndRadio.setEnabled(false);
            }
            break;

        case OCURRENCES:
            noEndRadio.setChecked(false);
            untilRadio.setChecked(false);

            untilEditText.setEnabled(false);
            untilEditText.setText(formatDate(formField.getRecurrence().getUntil() == null ? formField.getEvent().endMillis + 86400000L : formField.getRecurrence().getUntil().getTime()));
            occurrencesRadio.setChecked(true);

            occurrencesTextView2.setVisibility(View.GONE);
            occurrencesEditText.setVisibility(View.VISIBLE);
            occurrencesEditText.setText(String.valueOf(formField.getRecurrence().getOccurrences() < 1 ? "1" : formField.getRecurrence().getOccurrences()));

            // Read-only swaps the count box, shown just above, back to the plain text view, so
            // only the value is shown.
            if (readOnly) {
                occurrencesRadio.setEnabled(false);
                occurrencesEditText.setVisibility(View.GONE);
                occurrencesTextView2.setVisibility(View.VISIBLE);
                occurrencesTextView2.setText(String.valueOf(formField.getRecurrence().getOccurrences() < 1 ? "1" : formField.getRecurrence().getOccurrences()));
            }

            break;

        case UNTIL:
            noEndRadio.setChecked(false);
            occurrencesRadio.setChecked(false);

            occurrencesEditText.setVisibility(View.GONE);
            occurrencesTextView2.setVisibility(View.VISIBLE);
            occurrencesTextView2.setText(String.valueOf(formField.getRecurrence().getOccurrences() < 1 ? "1" : formField.getRecurrence().getOccurrences()));

            untilRadio.setChecked(true);
            untilEditText.setEnabled(true);
            untilEditText.setText(formatDate(formField.getRecurrence().getUntil() == null ? formField.getEvent().endMillis + 86400000L : formField.getRecurrence().getUntil().getTime()));
            // In read-only mode the radio and the date label are both disabled, so the date picker
            // cannot be opened.
            if (readOnly) {
                untilRadio.setEnabled(false);
                untilEditText.setEnabled(false);
            }

            break;
        }

        // Each radio reacts only to becoming checked; unchecking is handled by the method
        // unchecking the other rows during the rebind.
        noEndRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    formField.setTimeRangeType(TimeRangeType.NO_END);

                    FormViewFactory.bindRecurrenceTimeRange(root, formField, readOnly, fragment);
                }
            }
        });

        occurrencesRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    formField.setTimeRangeType(TimeRangeType.OCURRENCES);

                    FormViewFactory.bindRecurrenceTimeRange(root, formField, readOnly, fragment);
                }
            }
        });

        untilRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    formField.setTimeRangeType(TimeRangeType.UNTIL);

                    FormViewFactory.bindRecurrenceTimeRange(root, formField, readOnly, fragment);
                }
            }
        });

        // Same digits-only setup as the interval boxes, so only 0 to 9 can be typed.
        occurrencesEditText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL);
        occurrencesEditText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        // On the first bind this watcher is added after the switch's setText, so the initial
        // display is not written back. On a rebind, the watcher from the earlier call is still
        // attached and does see that setText. Empty text stores 1, and digits are parsed with
        // Integer.valueOf.
        occurrencesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                int occurrences = 1;
                if(StringUtils.isNullOrEmpty(s.toString())) {
                    occurrences = 1;
                } else {
                    occurrences = Integer.valueOf(s.toString());
                }
                formField.getRecurrence().setOccurrences(occurrences);
            }
        });


        //set listener on recurrence until
        final Time tmpTime = new Time();
        // The picker's starting Time uses the same rule as the displayed date: the stored until
        // date, or one day after the event end.
        tmpTime.set(formField.getRecurrence().getUntil() == null ? formField.getEvent().endMillis + 86400000L : formField.getRecurrence().getUntil().getTime());

        untilEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // This picker variant gets the recurrence field itself, not an Event or Task.
                DatePickerDialog datePickerDialog = new DatePickerDialog(tmpTime, (TextView) v, formField);

                datePickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_datepicker");
            }
        });
    }

    /**
     * Builds the meeting-response button. While building, it looks up the event's account, that
     * account's calendar row for the event, and the meeting request matching the calendar's UID,
     * then wires the button to show MeetingActionDialog carrying all three. If any lookup throws,
     * the exception is logged and the view is returned with no click listener, so the button does
     * nothing when tapped.
     */
    private static View createMeetingResponseView(final Form form, final FormField field, final boolean readOnly, final LayoutInflater inflater, final FragmentManager fm, final Fragment fragment) {
        // The cast requires CALENDAR_RESPONSE_VIEW fields to be FormFieldMeetingResponse
        // instances; it happens outside the try block.
        final FormFieldMeetingResponse meetingResponseField = (FormFieldMeetingResponse) field;

        final View formView = inflater.inflate(R.layout.exchange_calendar_edit_form_meeting_response_view, null);
        Button responseButton = (Button) formView.findViewById(R.id.exchange_calendar_form_meeting_response_button);
        Event event = meetingResponseField.getEvent();

        Account account = null;
        try {
            account = Preferences.getPreferences(K9.app).getAccount(event.accountId);

            com.melletix.k9.mail.store.exchange.data.Calendar calendar = CalendarDbManager.getCalendar(account.getLocalCalendarStore().getDatabase(), event.calenarId);
            // The meeting request is looked up by the calendar's UID, in the same database the
            // calendar row came from.
            final MeetingRequest meetingRequest = MeetingRequestDbManager.findByGlobalObjIdSafe(account.getLocalCalendarStore().getDatabase(), calendar.getUID());
            // account and calendar are assigned inside the try block, so they are copied into
            // final locals that the anonymous listener can capture.
            final Account finalAccount = account;
            final com.melletix.k9.mail.store.exchange.data.Calendar finalCalendar = calendar;
            responseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MeetingActionDialog dialogFragment = new MeetingActionDialog();
                    dialogFragment.meetingRequest = meetingRequest;
                    dialogFragment.account = finalAccount;
                    dialogFragment.calendar = finalCalendar;
                    // Support Fragment.getActivity() returns a FragmentActivity, so this dialog
                    // goes through the support manager, unlike the picker dialogs, which use the
                    // framework one. commit() runs asynchronously and throws IllegalStateException
                    // if the activity has already saved its state.
                    FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();

                    ft.add(dialogFragment, "Meeting");
                    ft.commit();
                }
            });
        } catch (Exception e) {
            MLog.error("FormViewFactory", "There is no such meeting request");
        }

        return formView;
    }

    /**
     * Maps weekday index 0 to 6 (Calendar.DAY_OF_WEEK minus 1, so 0 is Sunday) to the bit 1 <<
     * index: 0 gives 0x01, 3 gives 0x08, 6 gives 0x40. Any index outside 0 to 5, including
     * negatives and 7, falls through to 0x40.
     */
    public static int toDayMask(int day) {
        switch (day) {
        case 0:
            return 0x01;
        case 1:
            return 0x02;
        case 2:
            return 0x04;
        case 3:
            return 0x08;
        case 4:
            return 0x10;
        case 5:
            return 0x20;
        case 6:
        default:
            return 0x40;
        }
    }

    /**
     * Reverses toDayMask for single-bit masks: 0x10 (16) gives 4. Any value that is not one of the
     * seven bits, such as 0 or a combined mask like 0x41, returns 6.
     */
    private static int toDayIndex(int day) {
        switch (day) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 4:
            return 2;
        case 8:
            return 3;
        case 16:
            return 4;
        case 32:
            return 5;
        case 64:
        default:
            return 6;
        }
    }

    /**
     * Shows or hides the pattern section and the range section, with their headers, as one unit.
     * Header texts are set only when the sections become visible.
     */
    private static void setRecurrencePatternVisibility(View view, int visibility) {
        View recurrencePatternLabelView = view.findViewById(R.id.exchange_calendar_form_recurrence_pattern_label);
        View recurrencePatternView = view.findViewById(R.id.exchange_calendar_form_recurrence_pattern);

        recurrencePatternLabelView.setVisibility(visibility);
        recurrencePatternView.setVisibility(visibility);

        View recurrenceTimeLabelView = view.findViewById(R.id.exchange_calendar_form_recurrence_time_label);
        View recurrenceTimeView = view.findViewById(R.id.exchange_calendar_form_recurrence_time);

        recurrenceTimeLabelView.setVisibility(visibility);
        recurrenceTimeView.setVisibility(visibility);

        if(visibility == View.VISIBLE) {
            TextView recurrencePatternTextView = (TextView) recurrencePatternLabelView.findViewById(R.id.exchange_form_separator_label);
            TextView recurrenceTimeTextView = (TextView) recurrenceTimeLabelView.findViewById(R.id.exchange_form_separator_label);

            recurrencePatternTextView.setText(R.string.exchange_calendar_recurrence_tab_recurrence_pattern);
            recurrenceTimeTextView.setText(R.string.exchange_calendar_recurrence_tab_recurrence_time);
        }
    }

    /**
     * Hides all six pattern layouts, shows the one for type and returns it. Types 0, 1, 2, 3, 5
     * and 6 map to the daily, weekly, monthly, monthly-nth, yearly and yearly-nth layouts. Any
     * other type leaves all six hidden and returns null; bindRecurrencePattern's switch has no
     * case for those types, so the null is never used.
     */
    private static LinearLayout selectRecurrencePatternLayout(View v, int type) {
        LinearLayout daily = (LinearLayout) v.findViewById(R.id.exchange_calendar_form_recurrence_pattern_daily);
        LinearLayout weekly = (LinearLayout) v.findViewById(R.id.exchange_calendar_form_recurrence_pattern_weekly);
        LinearLayout monthly = (LinearLayout) v.findViewById(R.id.exchange_calendar_form_recurrence_pattern_monthly);
        LinearLayout monthlyNth = (LinearLayout) v.findViewById(R.id.exchange_calendar_form_recurrence_pattern_monthly_nth);
        LinearLayout yearly = (LinearLayout) v.findViewById(R.id.exchange_calendar_form_recurrence_pattern_yearly);
        LinearLayout yearlyNth = (LinearLayout) v.findViewById(R.id.exchange_calendar_form_recurrence_pattern_yearly_nth);

        daily.setVisibility(View.GONE);
        weekly.setVisibility(View.GONE);
        monthly.setVisibility(View.GONE);
        monthlyNth.setVisibility(View.GONE);
        yearly.setVisibility(View.GONE);
        yearlyNth.setVisibility(View.GONE);

        LinearLayout ll = null;

        switch (type) {
            case 0:
                daily.setVisibility(View.VISIBLE);
                ll = daily;
                break;

            case 1:
                weekly.setVisibility(View.VISIBLE);
                ll = weekly;
                break;

            case 2:
                monthly.setVisibility(View.VISIBLE);
                ll = monthly;
                break;

            case 3:
                monthlyNth.setVisibility(View.VISIBLE);
                ll = monthlyNth;
                break;

            case 5:
                yearly.setVisibility(View.VISIBLE);
                ll = yearly;
                break;

            case 6:
                yearlyNth.setVisibility(View.VISIBLE);
                ll = yearlyNth;
                break;
        }

        return ll;
    }

    /**
     * Builds the task completion row: a checkbox for the complete flag and a completion date label
     * that is shown only while the box is checked. Each change is written to the Task and then
     * handed back to the field with setTask.
     */
    private static View createTaskCompleteView(final Form form, final FormField field, final boolean readOnly, final LayoutInflater inflater, final FragmentManager fm, final Fragment fragment) {
        // The cast requires TASK_COMPLETE fields to be FormFieldTaskDate instances; the same class
        // serves the date and reminder rows.
        final FormFieldTaskDate formField = (FormFieldTaskDate) field;
        final Task task = formField.getTask();
        final boolean completed = task.getComplete();
        final Date completedDate = task.getDateCompleted();

        final View formView = inflater.inflate(R.layout.exchange_task_edit_form_completed_view, null);
        TextView completedLabel = (TextView) formView.findViewById(R.id.exchange_task_edit_form_completed_date_label);
        CheckBox completedCheck = (CheckBox) formView.findViewById(R.id.exchange_task_edit_form_completed_date_check);
        final TextView completedDate2 = (TextView) formView.findViewById(R.id.exchange_task_edit_form_completed_date_date);

        completedLabel.setText(K9.app.getString(R.string.exchange_task_task_tab_complete));

        completedCheck.setChecked(completed);
        completedDate2.setVisibility(completed ? View.VISIBLE : View.GONE);

        completedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                task.setComplete(isChecked);
                // Checking again restores the completion date the view was built with, if the task
                // was complete then, or uses the current time otherwise. Unchecking stores the
                // epoch, new Date(0L), not null.
                task.setDateCompleted(isChecked ? (completed ? completedDate : new Date()) : new Date(0L));
                completedDate2.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                formField.setTask(task);

            }
        });

        // When completed is true, completedDate must be non-null, since getTime() is called on it
        // here and again below.
        completedDate2.setText(formatDate(completed ? completedDate.getTime() : System.currentTimeMillis()));

        // One Time instance, set from the completion date or from now, is shared by every opening
        // of this row's picker.
        final Time time = new Time();
        time.set(completed ? completedDate.getTime() : System.currentTimeMillis());
        completedDate2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Any Throwable from building or showing the picker is logged with its message and
                // not rethrown, so the click handler never throws.
                try {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(time, (TextView) v, task, formField);
                    datePickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_datepicker");
                } catch (Throwable throwable) {
                    MLog.error("FormViewFactory", throwable.getMessage(), throwable);
                }
            }
        });

        return formView;
    }

    /**
     * Builds the start and due date rows of a task. A null date means its box is unchecked, its
     * label is disabled and shows a bracketed no-date placeholder. Checking a box sets a date and
     * unchecking stores null. Each date label opens a picker that also gets the other row's
     * checkbox and label.
     */
    private static View createTaskDateView(final Form form, final FormField field, final boolean readOnly, final LayoutInflater inflater, final FragmentManager fm, final Fragment fragment) {
        final FormFieldTaskDate formField = (FormFieldTaskDate) field;
        final Task task = formField.getTask();
        final Date startDate = task.getStartDate();
        final Date dueDate = task.getDueDate();

        final View formView = inflater.inflate(R.layout.exchange_task_edit_form_date_view, null);
        final CheckBox startDateCheck = (CheckBox) formView.findViewById(R.id.exchange_task_edit_form_start_date_check);
        final CheckBox dueDateCheck = (CheckBox) formView.findViewById(R.id.exchange_task_edit_form_due_date_check);
        TextView startDateLabel = (TextView) formView.findViewById(R.id.exchange_task_edit_form_start_date_label);
        final TextView startDateDate = (TextView) formView.findViewById(R.id.exchange_task_edit_form_start_date_date);
        TextView dueDateLabel = (TextView) formView.findViewById(R.id.exchange_task_edit_form_due_date_label);
        final TextView dueDateDate = (TextView) formView.findViewById(R.id.exchange_task_edit_form_due_date_date);

        startDateLabel.setText(K9.app.getString(R.string.exchange_task_task_tab_start_date));
        dueDateLabel.setText(K9.app.getString(R.string.exchange_task_task_tab_due_date));

        // A date counts as set exactly when it is non-null, unlike the completion and reminder
        // rows, which use a flag plus an epoch value.
        boolean startDateChecked = startDate != null;
        boolean dueDateChecked = dueDate != null;

        startDateCheck.setChecked(startDateChecked);
        startDateDate.setEnabled(startDateChecked);

        dueDateCheck.setChecked(dueDateChecked);
        dueDateDate.setEnabled(dueDateChecked);

        startDateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                startDateDate.setEnabled(isChecked);
                // Unchecking stores null, no date. Re-checking restores the date the view was
                // built with, or the current time if there was none.
                task.setStartDate(isChecked ? (startDate == null ? new Date() : startDate) : null);
                formField.setTask(task);
            }
        });

        dueDateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                dueDateDate.setEnabled(isChecked);
                // The due date follows the same rule as the start date, with the due date the view
                // was built with kept for re-checking.
                task.setDueDate(isChecked ? (dueDate == null ? new Date() : dueDate) : null);
                formField.setTask(task);
            }
        });

        // An unset date shows the no-date string inside parentheses, while its Time below starts
        // from the current time.
        startDateDate.setText(startDateChecked ? formatDate(startDate.getTime()) : "(" + K9.app.getString(R.string.exchange_tasks_no_date_tab_title) + ")");
        dueDateDate.setText(dueDateChecked ? formatDate(dueDate.getTime()) : "(" + K9.app.getString(R.string.exchange_tasks_no_date_tab_title) + ")");

        final Time startDateTime = new Time();
        startDateTime.set(startDateChecked ? startDate.getTime() : System.currentTimeMillis());
        final Time dueDateTime = new Time();
        dueDateTime.set(dueDateChecked ? dueDate.getTime() : System.currentTimeMillis());

        startDateDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // The start picker gets the due row's checkbox and label, and the due picker
                    // below gets the start row's, so each dialog can reach the opposite date's
                    // controls.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(startDateTime, (TextView) v, task, formField, dueDateCheck, dueDateDate);
                    datePickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_datepicker");
                } catch (Throwable throwable) {
                    MLog.error("FormViewFactory", throwable.getMessage(), throwable);
                }
            }
        });

        dueDateDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(dueDateTime, (TextView) v, task, formField, startDateCheck, startDateDate);
                    datePickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_datepicker");
                } catch (Throwable throwable) {
                    MLog.error("FormViewFactory", throwable.getMessage(), throwable);
                }
            }
        });

        return formView;
    }

    /**
     * Builds the task reminder row: a checkbox for the reminder flag, with date and time labels
     * shown only while it is checked. Checking restores the reminder time the view was built with,
     * if a reminder was set, or uses now. Unchecking stores the epoch, not null. The date and time
     * pickers share one Time instance, so both start from the same moment.
     */
    private static View createTaskReminderView(final Form form, final FormField field, final boolean readOnly, final LayoutInflater inflater, final FragmentManager fm, final Fragment fragment) {
        final FormFieldTaskDate formField = (FormFieldTaskDate) field;
        final Task task = formField.getTask();
        final boolean reminderSet = task.getReminderSet();
        final Date reminderTime = task.getReminderTime();

        final View formView = inflater.inflate(R.layout.exchange_task_edit_form_reminder_view, null);
        final TextView reminderLabel = (TextView) formView.findViewById(R.id.exchange_task_edit_form_reminder_date_label);
        CheckBox reminderCheck = (CheckBox) formView.findViewById(R.id.exchange_task_edit_form_reminder_date_check);
        final TextView reminderDate = (TextView) formView.findViewById(R.id.exchange_task_edit_form_reminder_date);
        final TextView reminderTimeText = (TextView) formView.findViewById(R.id.exchange_task_edit_form_reminder_time);

        reminderLabel.setText(K9.app.getString(R.string.exchange_task_task_tab_reminder));

        reminderCheck.setChecked(reminderSet);
        reminderDate.setVisibility(reminderSet ? View.VISIBLE : View.GONE);
        reminderTimeText.setVisibility(reminderSet ? View.VISIBLE : View.GONE);

        reminderCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                task.setReminderSet(isChecked);
                // reminderTime is reused only when reminderSet was true at build time. A task that
                // had the flag off always gets the current time when the box is checked.
                task.setReminderTime(isChecked ? (reminderSet ? reminderTime : new Date()) : new Date(0L));
                reminderDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                reminderTimeText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                formField.setTask(task);
            }
        });

        reminderDate.setText(formatDate(reminderSet ? reminderTime.getTime() : System.currentTimeMillis()));
        // formatTime takes the activity context so the label follows the device's 24-hour setting,
        // while the date label uses the app configuration's locale.
        reminderTimeText.setText(formatTime(reminderSet ? reminderTime.getTime() : System.currentTimeMillis(), fragment.getActivity()));

        final Time time = new Time();
        time.set(reminderSet ? reminderTime.getTime() : System.currentTimeMillis());

        reminderDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    DatePickerDialog datePickerDialog = new DatePickerDialog(time, (TextView) v, task, formField);
                    datePickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_datepicker");
                } catch (Throwable throwable) {
                    MLog.error("FormViewFactory", throwable.getMessage(), throwable);
                }
            }
        });

        reminderTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // The time picker gets the same shared Time, label, task and field as the date
                    // picker above.
                    TimePickerDialog pickerDialog = new TimePickerDialog(time, (TextView) v, false, task, formField);
                    pickerDialog.show(fragment.getActivity().getFragmentManager(), "exchange_timepicker");
                } catch (Throwable throwable) {
                    MLog.error("FormViewFactory", throwable.getMessage(), throwable);
                }
            }
        });

        return formView;
    }
}
