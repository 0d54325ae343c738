package com.melletix.k9.activity.exchange.form;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;

import com.melletix.k9.activity.exchange.calendar.AttendeeAutoCompleteTextViewAdapter.AttendeeHolder;
import com.melletix.k9.mail.store.exchange.data.Attendee;

final class FormViewFactory$10 implements View.OnClickListener
{
    final boolean val$dialog;
    final FormFieldAttendees val$formField;
    final LayoutInflater val$inflater;
    final Spinner val$role;
    final View val$rootView;
    final AutoCompleteTextView val$text;
    
    FormViewFactory$10(final AutoCompleteTextView val$text, final FormFieldAttendees val$formField, final View val$rootView, final LayoutInflater val$inflater, final boolean val$dialog, final Spinner val$role) {
        this.val$text = val$text;
        this.val$formField = val$formField;
        this.val$rootView = val$rootView;
        this.val$inflater = val$inflater;
        this.val$dialog = val$dialog;
        this.val$role = val$role;
    }
    
    @Override
    public void onClick(final View view) {
        // Empty input adds no attendee, but the box is still cleared and the role reset below.
        if (!this.val$text.getText().toString().isEmpty()) {
            final Attendee attendee = new Attendee();
            final AttendeeHolder attendeeHolderString = AttendeeHolder.parseAttendeeHolderString(this.val$text.getText().toString());
            attendee.setName(attendeeHolderString.name);
            attendee.setEmail(attendeeHolderString.email);
            // Attendee types are one-based, while spinner positions start at zero. For example,
            // role position 0 gives type 1.
            attendee.setAttendeeType(1 + this.val$formField.getSelectedIndex());
            this.val$formField.getAttendees().add(attendee);
            // Redraws the attendee rows so the new entry shows up at once.
            FormViewFactory.populateAttendees(this.val$rootView, this.val$inflater, this.val$formField, this.val$dialog);
        }
        // Runs on both paths so the next click starts from a blank entry and the first role.
        this.val$text.setText("");
        this.val$role.setSelection(0);
    }
}
