package com.melletix.k9.activity.exchange.contacts;

/**
 * Marker interface with no members.
 */
public interface IContactAction {

}
