/*
 * Holds the icon resource id, click listener, label and hint that ActionElement reads to draw and
 * wire up an action row.
 */
package com.melletix.k9.mail.exchange.notes;

import android.view.View;

public class Action {

    private int icon;
    private View.OnClickListener clickListener;
    private String label;
    private String hint;

    public int getIcon() {
        return icon;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public String getLabel() {
        return label;
    }

    public String getHint() {
        return hint;
    }
}
