/*
 * A list row that builds its view and reports its view type.
 */
package com.melletix.k9.mail.exchange.notes.row;

import android.view.View;

public interface INoteListElement {


    public abstract View createView(View convertView);

    public abstract int getViewType();

}
