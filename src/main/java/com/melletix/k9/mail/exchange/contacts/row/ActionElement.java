/*
 * Renders an action row in the contacts list. getView inflates the layout only when no recycled
 * view is given, and caches the child views in a holder kept as the view's tag. On each call it
 * rebinds the text, icon and click listener from the action.
 */
package com.melletix.k9.mail.exchange.contacts.row;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melletix.k9.mail.exchange.contacts.Action;

import pl.meldetro.securemail.R;

public class ActionElement implements IContactListElement {

  private LayoutInflater inflater;

  static class ViewHolder {
    TextView label;
    ImageView icon;
    RelativeLayout container;

    ViewHolder(RelativeLayout container, TextView label, ImageView icon) {
      this.label = label;
      this.icon = icon;
      this.container = container;
    }
  }

  private Action action;

  public ActionElement(LayoutInflater inflater, Action action) {
    this.inflater = inflater;
    this.action = action;
  }

  @Override
  public int getType() {
    return ContactListElementType.ACTION_ADD_ROW.ordinal();
  }

  @Override
  public View getView(View convertView) {
    View view;
    ViewHolder holder;

    if (convertView == null) {

      view = inflater.inflate(R.layout.sp_list_row_action, null);

      holder =
          new ViewHolder((RelativeLayout) view.findViewById(R.id.accouunt_add_element),
              (TextView) view.findViewById(R.id.accouunt_add_text),
              (ImageView) view.findViewById(R.id.accouunt_add_plus));
      view.setTag(holder);
    } else {
      // A recycled view must come from this layout, since its tag is cast to this holder.
      view = convertView;
      holder = (ViewHolder) view.getTag();
    }

    boolean hasSubtitle =
        (action.getSubtitle() != null && !action.getSubtitle().equalsIgnoreCase(""));

    // Both branches set the typeface, so a recycled row that was bold for an action with a
    // subtitle is reset for one without. A non-empty subtitle replaces the label.
    holder.label.setTypeface(null, hasSubtitle ? Typeface.BOLD : Typeface.NORMAL);
    holder.label.setText(hasSubtitle ? action.getSubtitle() : action.getLabel());

    holder.icon.setImageResource(action.getIconResId());
    holder.container.setOnClickListener(action.getListener());
    return view;
  }

}
