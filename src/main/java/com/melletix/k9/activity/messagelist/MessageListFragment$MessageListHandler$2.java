package com.melletix.k9.activity.messagelist;

import com.melletix.k9.activity.MessageReference;

/**
 * Defers the adapter's reference replacement until this Runnable runs.
 */
class MessageListFragment$MessageListHandler$2 implements Runnable
    {
        
		final MessageListFragment$MessageListHandler handler;
		final MessageReference oldReference;
		final MessageReference newReference;

		MessageListFragment$MessageListHandler$2(MessageListFragment$MessageListHandler messagelisthandler,
				MessageReference messagereference, MessageReference messagereference1)
        {
            handler = messagelisthandler;
            oldReference = messagereference;
            newReference = messagereference1;
		}

		@Override
		public void run()
        {
            handler.fragment.adapter.replaceReference(oldReference, newReference);
        }
    }
