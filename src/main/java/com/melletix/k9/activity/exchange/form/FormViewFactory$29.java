package com.melletix.k9.activity.exchange.form;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CompoundButton;

import com.melletix.k9.activity.exchange.calendar.EditCalendarRecurrenceFragment;

final class FormViewFactory$29 implements CompoundButton.OnCheckedChangeListener
{
    final boolean dialog;
    final Fragment fragment;
    final FormFieldRecurrence recurrence;
    final EditCalendarRecurrenceFragment.TimeRangeType rt;
    final View rootView;
    
    FormViewFactory$29(final EditCalendarRecurrenceFragment.TimeRangeType rt, final FormFieldRecurrence recurrence, final View rootView, final boolean dialog, final Fragment fragment) {
        this.rt = rt;
        this.recurrence = recurrence;
        this.rootView = rootView;
        this.dialog = dialog;
        this.fragment = fragment;
    }
    
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // rt is the range type this listener was built with. Unchecking fires with isChecked false and
        // is ignored, and re-checking the current type does nothing.
        if (this.rt != EditCalendarRecurrenceFragment.TimeRangeType.UNTIL && isChecked) {
            this.recurrence.setTimeRangeType(EditCalendarRecurrenceFragment.TimeRangeType.UNTIL);
            // Rebinding redraws the time range views for the newly chosen type.
            FormViewFactory.bindRecurrenceTimeRange(this.rootView, this.recurrence, this.dialog, this.fragment);
        }
    }
}
