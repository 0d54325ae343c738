package com.melletix.k9.helper;

import android.view.View;
import android.widget.TextView;

public class ViewUtils {
    /**
     * Whether a required field holds something other than blanks.
     */
    public static boolean requiredFieldValid(TextView view) {
        return view.getText() != null && view.getText().toString().trim().length() > 0;
    }

    /**
     * Sets the view's opacity from 0 (transparent) to 255 (opaque).
     */
    public static void setViewAlpha(View view, int alpha) {
        view.setAlpha(alpha / 255f);
    }
}
