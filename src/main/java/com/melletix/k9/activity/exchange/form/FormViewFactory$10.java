package com.melletix.k9.activity.exchange.form;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.melletix.k9.activity.exchange.calendar.AttendeeAutoCompleteTextViewAdapter.AttendeeHolder;
import com.melletix.k9.mail.store.exchange.data.Attendee;

final class FormViewFactory$10 implements View.OnClickListener
{
    final boolean dialog;
    final FormFieldAttendees formField;
    final LayoutInflater inflater;
    final Spinner role;
    final View rootView;
    final AutoCompleteTextView text;
    
    FormViewFactory$10(final AutoCompleteTextView text, final FormFieldAttendees formField, final View rootView, final LayoutInflater inflater, final boolean dialog, final Spinner role) {
        this.text = text;
        this.formField = formField;
        this.rootView = rootView;
        this.inflater = inflater;
        this.dialog = dialog;
        this.role = role;
    }
    
    @Override
    public void onClick(final View view) {
        // Empty input adds no attendee, but the box is still cleared and the role reset below.
        if (!this.text.getText().toString().isEmpty()) {
            final Attendee attendee = new Attendee();
            final AttendeeHolder attendeeHolderString = AttendeeHolder.parseAttendeeHolderString(this.text.getText().toString());
            attendee.setName(attendeeHolderString.name);
            attendee.setEmail(attendeeHolderString.email);
            // Attendee types are one-based, while spinner positions start at zero. For example,
            // role position 0 gives type 1.
            attendee.setAttendeeType(1 + this.formField.getSelectedIndex());
            this.formField.getAttendees().add(attendee);
            // Redraws the attendee rows so the new entry shows up at once.
            FormViewFactory.populateAttendees(this.rootView, this.inflater, this.formField, this.dialog);
        }
        // Runs on both paths so the next click starts from a blank entry and the first role.
        this.text.setText("");
        this.role.setSelection(0);
    }
}
