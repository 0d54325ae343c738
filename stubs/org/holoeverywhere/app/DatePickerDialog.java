// Stand-in for HoloEverywhere's DatePickerDialog (served as org.holoeverywhere:library, but that
// build carries its own support-v4 classes, prebuilt R classes and themes): the platform one.
package org.holoeverywhere.app;

import android.content.Context;

public class DatePickerDialog extends android.app.DatePickerDialog {
    public DatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, listener, year, month, dayOfMonth);
    }
}
