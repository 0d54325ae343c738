/*
 * Adds no fields; its implicit constructor leaves producer and holder null.
 */
package com.melletix.k9.activity.messagelist.events;

public class MessageClosedEvent extends AMessageEvent
{

}
