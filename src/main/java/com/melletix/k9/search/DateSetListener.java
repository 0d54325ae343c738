package com.melletix.k9.search;

import android.widget.DatePicker;

import org.holoeverywhere.app.DatePickerDialog;

import java.util.Calendar;

/**
 * Writes the date picked for a date condition into its row, in the row's date format.
 */
class DateSetListener implements DatePickerDialog.OnDateSetListener {

    private final AdvancedSearchConditionView view;

    DateSetListener(AdvancedSearchConditionView view) {
        this.view = view;
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        String text = view.dateFormat.format(calendar.getTime());
        view.inputEditText.setText(text);
        view.valueView.setText(text);
        view.updateCondition();
    }
}
