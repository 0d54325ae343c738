package com.melletix.k9.activity.exchange.form;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

final class FormViewFactory$13 implements AdapterView.OnItemSelectedListener
{
    final boolean val$dialog;
    final Fragment val$fragment;
    final FormFieldRecurrence val$recurrence;
    final View val$rootView;
    
    FormViewFactory$13(final FormFieldRecurrence val$recurrence, final View val$rootView, final boolean val$dialog, final Fragment val$fragment) {
        this.val$recurrence = val$recurrence;
        this.val$rootView = val$rootView;
        this.val$dialog = val$dialog;
        this.val$fragment = val$fragment;
    }
    
    @Override
    public void onItemSelected(final AdapterView<?> adapterView, final View view, final int selectedIndex, final long id) {
        // Writes the index only when it changed, avoiding a redundant update on re-selection.
        if (this.val$recurrence.getSelectedIndex() != selectedIndex) {
            this.val$recurrence.setSelectedIndex(selectedIndex);
        }
        // Positions below 5 map to type minus one, and higher positions map unchanged. For
        // example, 0 gives -1, 4 gives 3 and 5 gives 5, so type 4 is never produced here.
        if (selectedIndex < 5) {
            this.val$recurrence.getRecurrence().setType(selectedIndex - 1);
        }
        else {
            this.val$recurrence.getRecurrence().setType(selectedIndex);
        }
        // If the saved recurrence already has the chosen type, it is restored so its earlier
        // details survive switching away and back.
        if (this.val$recurrence.getCurrentRecurrence() != null && this.val$recurrence.getCurrentRecurrence().getType() == this.val$recurrence.getRecurrence().getType()) {
            this.val$recurrence.setRecurrence(this.val$recurrence.getCurrentRecurrence());
            // The pattern views are rebound on both paths to match the new type.
            FormViewFactory.bindRecurrencePattern(this.val$rootView, this.val$recurrence, this.val$dialog, this.val$fragment);
        }
        else {
            FormViewFactory.bindRecurrencePattern(this.val$rootView, this.val$recurrence, this.val$dialog, this.val$fragment);
        }
    }
    
    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
