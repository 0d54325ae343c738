/*
 * Declares a public class with no fields or methods of its own.
 */
package com.melletix.k9.mail.store.exchange.adapter;

public class MailboxAdapter {
}
