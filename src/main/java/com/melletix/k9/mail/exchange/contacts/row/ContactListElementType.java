/*
 * Row kinds of the contact list, reported by elements as ordinals.
 */
package com.melletix.k9.mail.exchange.contacts.row;

public enum ContactListElementType {
  SECURE_MAIL_EXCHANGE_CONTACT_ROW,

  ACTION_ADD_ROW,

  SEPARATOR;

}
