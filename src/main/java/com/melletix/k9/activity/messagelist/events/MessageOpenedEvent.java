/*
 * Message event that only passes its producer and message holder to AMessageEvent, adding no state
 * of its own.
 */
package com.melletix.k9.activity.messagelist.events;

import com.melletix.k9.activity.IEventProducer;
import com.melletix.k9.activity.MessageInfoHolder;

public class MessageOpenedEvent extends AMessageEvent
{

    public MessageOpenedEvent(IEventProducer messageListFragment, MessageInfoHolder message)
    {
        super( messageListFragment, message ) ;
    }
}
