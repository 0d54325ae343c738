package com.melletix.k9.activity.setup;

/**
 * A spinner entry with a value and several lines of label, one for each text view of the row.
 */
public class SpinnerOption2 {
    public final Object value;
    public final String[] labels;

    public SpinnerOption2(Object value, String[] labels) {
        this.value = value;
        this.labels = labels;
    }

    @Override
    public String toString() {
        return labels.length > 0 ? labels[0] : "";
    }
}
