/*
 * Runs 300 ms after a folder listing finishes. If the fragment's arguments hold an "open_msg_ref"
 * message reference, it opens that message in the background.
 */
package com.melletix.k9.activity.messagelist;

import android.os.Bundle;

import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageReference;

class MessageListFragment$MessageListActivityListener$3 implements Runnable {
    final MessageListFragment$MessageListActivityListener listener;

    MessageListFragment$MessageListActivityListener$3(MessageListFragment$MessageListActivityListener listener) {
        this.listener = listener;
    }

    public void run() {
        // When the fragment is detached it only logs a warning, and the argument is left in place.
        if (listener.fragment.getActivity() == null) {
            MLog.warn(MLog.getTag(this), "Fragment detached from activity. Interruping message opening.");
        } else {
            MLog.debug(MLog.getTag(this), "loadingFinished realifinish delayed");
            Bundle args = listener.fragment.getArguments();
            if (args != null && args.containsKey("open_msg_ref")) {
                MessageReference msgReference = args.getParcelable("open_msg_ref");
                // The key is removed before loading, so each reference is opened once and later
                // listings do not reopen it.
                args.remove("open_msg_ref");
                listener.fragment.loadMessageInBackground(MessageInfoHolder.fromReference(msgReference));
            }

        }
    }
}
