/*
 * Declares the single account contract: returning its uuid as a string.
 */
package com.melletix.k9;

public interface BaseAccount {
    String getUuid();
}
