package com.melletix.k9.activity.exchange.contacts;

/**
 * A contacts screen that can reload its list.
 */
public interface IContactAction {

    void refresh();
}
