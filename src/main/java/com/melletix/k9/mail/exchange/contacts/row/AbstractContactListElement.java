package com.melletix.k9.mail.exchange.contacts.row;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.melletix.k9.mail.exchange.contacts.Contact;

/**
 * Base for list rows that show a contact; subclasses use the inflater and contact stored here.
 */
public abstract class AbstractContactListElement {

  protected Contact contact;
  protected LayoutInflater inflater;

  public AbstractContactListElement(LayoutInflater inflater, Contact contact) {
    super();
    this.contact = contact;
    this.inflater = inflater;
  }

  protected CharSequence getContactText() {
    String name = contact.getDisplayName();
    String address = contact.getEmailAddress();

    // Without a display name only the address is shown
    if (name == null) {
      return contact.getEmailAddress();
    } else {
      // The name is set in bold above the address; both strings are escaped before the HTML is parsed.
      return Html.fromHtml("<b>"+TextUtils.htmlEncode(contact.getDisplayName())+"</b><br />"+ TextUtils.htmlEncode(String.valueOf(contact.getEmailAddress())));
    }
  }
}
