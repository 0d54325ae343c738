package com.melletix.k9.activity.messagelist;

/**
 * Interface for message interactions
 */
public interface IMessageInteraction {
}
