package com.melletix.k9.mail.exchange.contacts.row;

import android.text.Html;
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
      // The name is set in bold above the address; both strings are parsed as HTML.
      return Html.fromHtml("<b>"+contact.getDisplayName()+"</b><br />"+ contact.getEmailAddress());
    }
  }
}
