package pl.meldetro.smimelib.crypto.keystore;

/**
 * A place that holds one key: in software or on a card.
 */
public interface Slot {

    String getName();
}
