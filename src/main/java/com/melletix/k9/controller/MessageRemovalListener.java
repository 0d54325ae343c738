/*
 * Declares an empty listener type with no callbacks.
 */
package com.melletix.k9.controller;

public interface MessageRemovalListener {
}
