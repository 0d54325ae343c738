package com.melletix.k9.activity.exchange.form;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melletix.k9.mail.store.exchange.data.Attendee;

import java.util.List;

final class FormViewFactory$12 implements View.OnClickListener
{
    final Attendee val$attendee;
    final List val$attendeeList;
    final LinearLayout val$box;
    final boolean val$dialog;
    final LayoutInflater val$inflater;
    final FormFieldAttendees val$textField;
    
    FormViewFactory$12(final FormFieldAttendees val$textField, final Attendee val$attendee, final List val$attendeeList, final LinearLayout val$box, final LayoutInflater val$inflater, final boolean val$dialog) {
        this.val$textField = val$textField;
        this.val$attendee = val$attendee;
        this.val$attendeeList = val$attendeeList;
        this.val$box = val$box;
        this.val$inflater = val$inflater;
        this.val$dialog = val$dialog;
    }
    
    @Override
    public void onClick(final View view) {
        // Drops the attendee from the field model and from this row list, so neither keeps a stale
        // entry.
        this.val$textField.getAttendees().remove(this.val$attendee);
        this.val$attendeeList.remove(this.val$attendee);
        // The box's parent is passed as the root view for the redraw, which rebuilds the rows
        // without this attendee.
        FormViewFactory.populateAttendees((View)this.val$box.getParent(), this.val$inflater, this.val$textField, this.val$dialog);
    }
}
