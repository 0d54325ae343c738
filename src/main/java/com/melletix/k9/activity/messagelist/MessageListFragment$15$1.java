/*
 * Runs on the UI thread to show or hide the sending-failed notification panel on the fragment,
 * depending on the account captured from the listener callback.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.Account;
import com.melletix.k9.view.NotificationPanel;

import pl.meldetro.securemail.R;

class MessageListFragment$15$1 implements Runnable {
    final Account account;
    final MessageListFragment$15 outerListener;

    MessageListFragment$15$1(MessageListFragment$15 messageListFragment$15, Account account) {
        this.outerListener = messageListFragment$15;
        this.account = account;
    }

    @Override
    public void run() {
        // Checked again here because the runnable is posted and can run after the fragment has
        // been detached.
        if (this.outerListener.fragment.isAdded()) {
            if (this.account != null) {
                // The panel is shown with the same number that hide uses below, so a later run
                // with a null account removes this panel.
                NotificationPanel.show(this.outerListener.fragment, this.outerListener.fragment.getString(R.string.notif_sending_failed, new Object[]{this.account.getEmail()}), new MessageListFragment$15$1$1(this), 934658);
                return;
            }
            NotificationPanel.hide(this.outerListener.fragment, 934658);
        }
    }
}
