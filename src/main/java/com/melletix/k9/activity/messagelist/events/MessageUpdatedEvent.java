/*
 * Message event that forwards its producer and holder to AMessageEvent and adds no state.
 */
package com.melletix.k9.activity.messagelist.events;

import com.melletix.k9.activity.IEventProducer;
import com.melletix.k9.activity.MessageInfoHolder;

public class MessageUpdatedEvent extends AMessageEvent
{

    public MessageUpdatedEvent(IEventProducer producer, MessageInfoHolder holder)
    {
        super( producer, holder );
    }

}
