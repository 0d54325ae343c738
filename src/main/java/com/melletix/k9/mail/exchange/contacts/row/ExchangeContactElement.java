package com.melletix.k9.mail.exchange.contacts.row;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.activity.exchange.contacts.ContactsFragment;
import com.melletix.k9.mail.exchange.contacts.Contact;

import pl.meldetro.securemail.R;

/**
 * A row for a single contact: its name and address, and when expanded (a tap toggles it) its
 * other addresses. The listener learns each change so the state survives reloads.
 */
public class ExchangeContactElement extends AbstractContactListElement implements IContactListElement {

  public interface IOnExpandChangeListener {
    void onContactCheckChanged(Contact item, boolean isChecked);
  }

  private final int viewWidth;
  private boolean expanded;
  private IOnExpandChangeListener listener;

  public ExchangeContactElement(LayoutInflater inflater, Contact contact, int viewWidth, ContactsFragment fragment) {
    super(inflater, contact);
    this.viewWidth = viewWidth;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public void setOnExpandChangeListener(IOnExpandChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public int getType() {
    return ContactListElementType.SECURE_MAIL_EXCHANGE_CONTACT_ROW.ordinal();
  }

  @Override
  public View getView(View convertView) {
    View view = convertView != null ? convertView : inflater.inflate(R.layout.sp_list_row_contact, null);
    ((TextView) view.findViewById(R.id.contact_row_text)).setText(getContactText());
    final TextView details = (TextView) view.findViewById(R.id.contact_row_details);
    StringBuilder text = new StringBuilder();
    for (String address : new String[] { contact.getEmail1Address(), contact.getEmail2Address(), contact.getEmail3Address() }) {
      if (address != null && address.length() > 0)
        text.append(text.length() > 0 ? "\n" : "").append(address);
    }
    details.setText(text);
    details.clearAnimation();
    details.setVisibility(expanded ? View.VISIBLE : View.GONE);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        expanded = !expanded;
        details.startAnimation(new ExpandCollapseAnimation(details, 200, viewWidth));
        if (listener != null)
          listener.onContactCheckChanged(contact, expanded);
      }
    });
    return view;
  }
}
