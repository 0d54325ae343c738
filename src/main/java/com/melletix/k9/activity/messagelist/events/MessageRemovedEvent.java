/*
 * Message event carrying an int position besides the producer and holder; unlike MessageAddedEvent
 * it accepts any IEventProducer.
 */
package com.melletix.k9.activity.messagelist.events;

import com.melletix.k9.activity.IEventProducer;
import com.melletix.k9.activity.MessageInfoHolder;

public class MessageRemovedEvent extends AMessageEvent
{
    private int position;

    public MessageRemovedEvent(IEventProducer producer, MessageInfoHolder holder, int position)
    {
        super( producer, holder ) ;
        this.position = position ;
    }

    public int getPosition()
    {
        return position;
    }
}
