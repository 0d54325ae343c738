/*
 * Holds a single package-private Integer type that the constructor sets to -1.
 */
package com.melletix.k9.mail.store.exchange.data;

public class Reccurence {
    Integer type;

    public Reccurence() {
        type = -1;
    }
}
