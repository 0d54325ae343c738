/*
 * Posted task that swaps one message reference for another through the fragment's adapter. The old
 * and new references are captured when the task is created.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.activity.MessageReference;

class MessageListFragment$MessageListHandler$2 implements Runnable
    {
        
		final MessageListFragment$MessageListHandler handler;
		final MessageReference oldReference;
		final MessageReference newReference;

		MessageListFragment$MessageListHandler$2(MessageListFragment$MessageListHandler handler,
				MessageReference oldReference, MessageReference newReference)
        {
            this.handler = handler;
            this.oldReference = oldReference;
            this.newReference = newReference;
		}

		@Override
		public void run()
        {
            handler.fragment.adapter.replaceReference(oldReference, newReference);
        }
    }
