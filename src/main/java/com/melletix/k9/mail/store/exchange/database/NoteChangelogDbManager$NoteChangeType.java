/*
 * Change kinds are stored by ordinal, so their order must stay fixed.
 */
package com.melletix.k9.mail.store.exchange.database;

public enum NoteChangelogDbManager$NoteChangeType
{
    INSERTED, UPDATED, DELETED
}
