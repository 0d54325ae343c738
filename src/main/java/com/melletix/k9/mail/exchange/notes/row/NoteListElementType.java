/*
 * Lists the row kinds; each row returns its constant's ordinal as its view type.
 */
package com.melletix.k9.mail.exchange.notes.row;

public enum NoteListElementType {

    SECURE_MAIL_EXCHANGE_NOTE_ROW,
    ACTION_ADD_ROW,
    SEPARATOR
}
