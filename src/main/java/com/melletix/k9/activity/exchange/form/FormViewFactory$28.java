package com.melletix.k9.activity.exchange.form;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;

import com.melletix.k9.activity.exchange.calendar.EditCalendarRecurrenceFragment;

final class FormViewFactory$28 implements CompoundButton.OnCheckedChangeListener
{
    final boolean val$dialog;
    final Fragment val$fragment;
    final FormFieldRecurrence val$recurrence;
    final EditCalendarRecurrenceFragment.TimeRangeType val$rt;
    final View val$rootView;
    
    FormViewFactory$28(final EditCalendarRecurrenceFragment.TimeRangeType val$rt, final FormFieldRecurrence val$recurrence, final View val$rootView, final boolean val$dialog, final Fragment val$fragment) {
        this.val$rt = val$rt;
        this.val$recurrence = val$recurrence;
        this.val$rootView = val$rootView;
        this.val$dialog = val$dialog;
        this.val$fragment = val$fragment;
    }
    
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // val$rt is the range type this listener was built with. Unchecking fires with isChecked false and
        // is ignored, and re-checking the current type does nothing.
        if (this.val$rt != EditCalendarRecurrenceFragment.TimeRangeType.OCURRENCES && isChecked) {
            this.val$recurrence.setTimeRangeType(EditCalendarRecurrenceFragment.TimeRangeType.OCURRENCES);
            // Rebinding redraws the time range views for the newly chosen type, so the occurrences
            // input appears.
            FormViewFactory.bindRecurrenceTimeRange(this.val$rootView, this.val$recurrence, this.val$dialog, this.val$fragment);
        }
    }
}
