/*
 * Draws an Action as a list row with an icon and one line of text, and wires the action's click
 * listener to the row container. createView inflates the row layout only when no recycled view is
 * given and keeps its views in a holder stored in the view tag. Every call then rebinds text,
 * style, icon and listener.
 */
package com.melletix.k9.mail.exchange.notes.row;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.mail.exchange.notes.Action;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.AndroidConfigurationProvider;

public class ActionElement implements INoteListElement {

    private LayoutInflater inflater;
    private Action action;

    public ActionElement(LayoutInflater inflater, Action action) {
        this.inflater = inflater;
        this.action = action;
    }

    @Override
    public int getViewType() {
        return NoteListElementType.ACTION_ADD_ROW.ordinal();
    }

    @Override
    public View createView(View convertView) {
        ActionElement$ViewHolder holder;


        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_list_row_note_action, null);
            holder = new ActionElement$ViewHolder(
                    (RelativeLayout) convertView.findViewById(R.id.accouunt_add_element),
                    (TextView)  convertView.findViewById(R.id.accouunt_add_text),
                    (ImageView) convertView.findViewById(R.id.accouunt_add_plus)
            );
            convertView.setTag(holder);
        }


        holder  = (ActionElement$ViewHolder)convertView.getTag();

        // A non-null, non-empty hint wins and is shown in bold black; otherwise the label is shown
        // in normal dark gray. Example: hint "" and label "Add" give a gray "Add".
        boolean isHint                      =   action.getHint()==null || action.getHint().equalsIgnoreCase("") ? false:true;


        holder.text.setTypeface(null,       isHint ? Typeface.BOLD : Typeface.NORMAL);
        holder.text.setTextColor(isHint
                                            ? AndroidConfigurationProvider.getInstance().getContext().getResources().getColor(android.R.color.black)
                                            : AndroidConfigurationProvider.getInstance().getContext().getResources().getColor(android.R.color.darker_gray));
        holder.text.setText(isHint          ? action.getHint() : action.getLabel());

        holder.icon.setImageResource(action.getIcon());

        // Set on each bind, so a recycled row takes the current action's listener.
        holder.container.setOnClickListener(this.action.getClickListener());


        return convertView;
    }
}
