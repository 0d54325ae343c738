/*
 * A list row: reports its kind and builds or rebinds its view.
 */
package com.melletix.k9.mail.exchange.contacts.row;

import android.view.View;

public interface IContactListElement {
  int getType();

  View getView(View convertView);
}
