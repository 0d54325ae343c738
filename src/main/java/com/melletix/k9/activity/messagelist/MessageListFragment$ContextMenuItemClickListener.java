/*
 * Handles a tap on a context-menu entry. It closes the menu dialog, re-enables the message list,
 * reads the entry's numeric id from the row's text view and passes that id, with the stored list
 * position, to the fragment's handleMenuChoice.
 */
package com.melletix.k9.activity.messagelist;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import pl.meldetro.securemail.R;

class MessageListFragment$ContextMenuItemClickListener implements AdapterView.OnItemClickListener {
    final MessageListFragment fragment;
    /**
     * The list row the menu was opened for, fixed at construction; it is not the position of the
     * tapped menu entry.
     */
    private int position;

    public MessageListFragment$ContextMenuItemClickListener(MessageListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int itemPosition, long id) {
        // The dialog is dismissed and the list re-enabled before the id is parsed, so both still
        // happen if parsing fails.
        fragment.contextMenuDialog.dismiss();
        fragment.listView.setEnabled(true);
        // Integer.parseInt throws NumberFormatException unless the text is a decimal integer.
        int messageListItemID = Integer.parseInt(((TextView)view.findViewById(R.id.id)).getText().toString());
        fragment.handleMenuChoice(messageListItemID, this.position);
    }
}
