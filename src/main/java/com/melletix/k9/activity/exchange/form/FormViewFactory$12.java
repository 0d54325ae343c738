package com.melletix.k9.activity.exchange.form;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melletix.k9.mail.store.exchange.data.Attendee;

import java.util.List;

final class FormViewFactory$12 implements View.OnClickListener
{
    final Attendee attendee;
    final List attendeeList;
    final LinearLayout box;
    final boolean dialog;
    final LayoutInflater inflater;
    final FormFieldAttendees attendeesField;
    
    FormViewFactory$12(final FormFieldAttendees attendeesField, final Attendee attendee, final List attendeeList, final LinearLayout box, final LayoutInflater inflater, final boolean dialog) {
        this.attendeesField = attendeesField;
        this.attendee = attendee;
        this.attendeeList = attendeeList;
        this.box = box;
        this.inflater = inflater;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(final View view) {
        // Drops the attendee from the field model and from this row list, so neither keeps a stale
        // entry.
        this.attendeesField.getAttendees().remove(this.attendee);
        this.attendeeList.remove(this.attendee);
        // The box's parent is passed as the root view for the redraw, which rebuilds the rows
        // without this attendee.
        FormViewFactory.populateAttendees((View)this.box.getParent(), this.inflater, this.attendeesField, this.dialog);
    }
}
