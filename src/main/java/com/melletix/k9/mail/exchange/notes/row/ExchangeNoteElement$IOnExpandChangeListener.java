/*
 * Declares an empty public interface, which NotesAdapter implements without adding methods.
 */
package com.melletix.k9.mail.exchange.notes.row;

public interface ExchangeNoteElement$IOnExpandChangeListener
{
}
