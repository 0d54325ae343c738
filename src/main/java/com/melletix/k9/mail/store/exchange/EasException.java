/*
 * Checked exception with no added state, only a serialization version id.
 */
package com.melletix.k9.mail.store.exchange;

public class EasException extends Exception {
  private static final long serialVersionUID = 5894556952470989968L;
}
