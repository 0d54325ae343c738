package com.melletix.k9.activity.setup;

import com.actionbarsherlock.internal.widget.IcsSpinner;

/**
 * A spinner entry: a value shown with its label.
 */
public class SpinnerOption {
    public final Object value;
    public final String label;

    public SpinnerOption(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    /** Selects the first entry of the spinner whose value equals the given one; else leaves it. */
    public static void selectValue(IcsSpinner spinner, Object value) {
        for (int i = 0, count = spinner.getCount(); i < count; i++) {
            SpinnerOption option = (SpinnerOption) spinner.getItemAtPosition(i);
            if (option.value.equals(value)) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
