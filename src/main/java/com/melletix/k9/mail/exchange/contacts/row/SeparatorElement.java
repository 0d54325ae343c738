/*
 * Renders a separator row with a fixed text in the contacts list. getView inflates the layout only
 * when no recycled view is passed, keeps the label in a holder stored as the view's tag, and sets
 * the text on every call.
 */
package com.melletix.k9.mail.exchange.contacts.row;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pl.meldetro.securemail.R;

public class SeparatorElement implements IContactListElement {


  private LayoutInflater inflater;

  static class ViewHolder {
    TextView label;

    ViewHolder(TextView label) {
      this.label = label;
    }
  }

  private String text;

  public SeparatorElement(LayoutInflater inflater, String text) {
    super();
    this.text = text;
    this.inflater = inflater;
  }

  @Override
  public int getType() {
    return ContactListElementType.SEPARATOR.ordinal();
  }

  @Override
  public View getView(View convertView) {

    View view;
    ViewHolder holder;

    if (convertView == null) {

      view = inflater.inflate(R.layout.sp_list_row_separator, null);

      holder = new ViewHolder((TextView) view.findViewById(R.id.list_separator_name));
      view.setTag(holder);
    } else {
      view = convertView;
      holder = (ViewHolder) view.getTag();
    }


    // This is set on each call because a recycled view still shows the previous separator's text.
    holder.label.setText(text);

    return view;
  }

}
