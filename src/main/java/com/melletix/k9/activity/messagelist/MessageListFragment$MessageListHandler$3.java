/*
 * Posted task that starts the handler's remote search when it runs.
 */
package com.melletix.k9.activity.messagelist;

class MessageListFragment$MessageListHandler$3 implements Runnable
    {
        
		final MessageListFragment$MessageListHandler handler;

		MessageListFragment$MessageListHandler$3(MessageListFragment$MessageListHandler handler)
        {
            this.handler = handler;
        }

		@Override
		public void run()
        {
            handler.searchRemote();
        }
    }
