/*
 * Holds a title and subtitle string pair together with its activity.
 */
package com.melletix.k9.activity.messagelist;

class MessageListActivity$Title {
    final MessageListActivity activity;
    protected String subtitle;
    protected String title;

    MessageListActivity$Title(MessageListActivity messageListActivity) {
        this.activity = messageListActivity;
    }
}
