/*
 * Messaging listener for search results that have been verified. It logs the uid of each message,
 * one per line, then passes the messages to the fragment handler's addOrUpdateMessages with both
 * flags false.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.IMessage;

import java.util.List;

class MessageListFragment$MessageListAdapter$5 extends MessagingListener {
    final MessageListFragment$MessageListAdapter adapter;

    MessageListFragment$MessageListAdapter$5(MessageListFragment$MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onSearchVerified(Account acc, String folder, List<IMessage> msgs){
        StringBuilder sb = new StringBuilder();
        // msgs must be non-null. An empty list logs no uids but still calls addOrUpdateMessages.
        for(IMessage msg : msgs){
            sb.append(msg.getUid() + "\n");
        }
        MLog.info("addOrUpdateMessages","finished additional verification against search for: " + sb.toString());
        adapter.fragment.handler.addOrUpdateMessages(acc,folder, msgs, false,false);
    }
}
