/*
 * Draws a separator row that shows a name. It inflates its layout only when no recycled view is
 * given and keeps the text view in a holder stored in the view tag.
 */
package com.melletix.k9.mail.exchange.notes.row;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pl.meldetro.securemail.R;

public class SeparatorElement implements INoteListElement{

    private String name;
    private LayoutInflater inflater;

    public SeparatorElement(LayoutInflater inflater, String name) {
        this.inflater = inflater;
        this.name = name;
    }

    @Override
    public View createView(View convertView) {
        SeparatorElement$ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_list_row_separator, null);
            holder = new SeparatorElement$ViewHolder((TextView) convertView.findViewById(R.id.list_separator_name));
            convertView.setTag(holder);
        }

        holder = (SeparatorElement$ViewHolder) convertView.getTag();
        // Rebound on every call so a recycled row never keeps an earlier separator's name.
        holder.nameText.setText(this.name);
        return convertView;
    }

    @Override
    public int getViewType() {
        return NoteListElementType.SEPARATOR.ordinal();
    }
}
