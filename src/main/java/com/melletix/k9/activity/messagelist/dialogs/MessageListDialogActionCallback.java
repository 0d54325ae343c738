package com.melletix.k9.activity.messagelist.dialogs;

/**
 * Told which button of a message list dialog was pressed: a() the confirming one, b() the
 * cancelling one.
 */
public interface MessageListDialogActionCallback {

    void a();

    void b();
}
