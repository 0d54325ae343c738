/*
 * Base for message events: it holds the producer that raised the event and the MessageInfoHolder
 * it concerns, read through getters.
 */
package com.melletix.k9.activity.messagelist.events;

import com.melletix.k9.activity.IEventProducer;
import com.melletix.k9.activity.MessageInfoHolder;

public abstract class AMessageEvent
{
    private IEventProducer producer;
    private MessageInfoHolder holder;

    public AMessageEvent( IEventProducer producer, MessageInfoHolder holder )
    {
        super();
        this.producer = producer;
        this.holder = holder;
    }

    /**
     * Leaves producer and holder null, so both getters return null.
     */
    public AMessageEvent()
    {
    }

    public MessageInfoHolder getHolder()
    {
        return holder ;
    }

    public IEventProducer getProducer()
    {
        return producer;
    }
}
