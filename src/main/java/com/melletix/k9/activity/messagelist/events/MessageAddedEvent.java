/*
 * Message event that also records an int position, and takes a MessageListFragment as its producer
 * rather than any IEventProducer.
 */
package com.melletix.k9.activity.messagelist.events;

import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.messagelist.MessageListFragment;

public class MessageAddedEvent extends AMessageEvent
{
    private int position;

    public MessageAddedEvent(MessageListFragment messageListFragment, MessageInfoHolder holder, int position)
    {
        super( messageListFragment, holder ) ;
        this.position = position ;
    }

    public int getPosition()
    {
        return position;
    }
}
