package com.melletix.k9.activity.exchange.form;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.melletix.k9.mail.store.exchange.data.Recurrence;

final class FormViewFactory$13 implements AdapterView.OnItemSelectedListener
{
    final boolean dialog;
    final Fragment fragment;
    final FormFieldRecurrence recurrence;
    final View rootView;
    
    FormViewFactory$13(final FormFieldRecurrence recurrence, final View rootView, final boolean dialog, final Fragment fragment) {
        this.recurrence = recurrence;
        this.rootView = rootView;
        this.dialog = dialog;
        this.fragment = fragment;
    }
    
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int selectedIndex, final long id) {
        // Writes the index only when it changed, avoiding a redundant update on re-selection.
        if (this.recurrence.getSelectedIndex() != selectedIndex) {
            this.recurrence.setSelectedIndex(selectedIndex);
        }
        // The saved recurrence is never retyped: while it is the working one, a fresh one with the
        // same end takes its place.
        if (this.recurrence.getRecurrence() == this.recurrence.getCurrentRecurrence()) {
            this.recurrence.setRecurrence(new Recurrence());
            this.recurrence.getRecurrence().setUntil(this.recurrence.getCurrentRecurrence().getUntil());
            this.recurrence.getRecurrence().setOccurrences(this.recurrence.getCurrentRecurrence().getOccurrences());
        }
        // Positions below 5 map to type minus one, and higher positions map unchanged. For
        // example, 0 gives -1, 4 gives 3 and 5 gives 5, so type 4 is never produced here.
        if (selectedIndex < 5) {
            this.recurrence.getRecurrence().setType(selectedIndex - 1);
        }
        else {
            this.recurrence.getRecurrence().setType(selectedIndex);
        }
        // If the saved recurrence already has the chosen type, it is restored so its earlier
        // details survive switching away and back.
        if (this.recurrence.getCurrentRecurrence() != null && this.recurrence.getCurrentRecurrence().getType() == this.recurrence.getRecurrence().getType()) {
            this.recurrence.setRecurrence(this.recurrence.getCurrentRecurrence());
            // The pattern views are rebound on both paths to match the new type.
            FormViewFactory.bindRecurrencePattern(this.rootView, this.recurrence, this.dialog, this.fragment);
        }
        else {
            FormViewFactory.bindRecurrencePattern(this.rootView, this.recurrence, this.dialog, this.fragment);
        }
    }
    
    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
