/*
 * Holds only a private id that starts at -1 and has no accessors.
 */
package com.melletix.k9.mail.store.exchange.data;

public class Flag {
    private long flagId = -1;
}
