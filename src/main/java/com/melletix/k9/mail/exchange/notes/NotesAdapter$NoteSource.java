/*
 * Declares an empty final, package-private class with no fields or methods.
 */
package com.melletix.k9.mail.exchange.notes;

final class NotesAdapter$NoteSource
{
}
