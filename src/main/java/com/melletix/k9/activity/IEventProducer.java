package com.melletix.k9.activity;

/**
 * Sends message list events; a receiver ignores the events it sent itself.
 */
public interface IEventProducer {
}
