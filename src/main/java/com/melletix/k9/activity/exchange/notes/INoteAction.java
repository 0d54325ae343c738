/*
 * Declares an empty interface, so implementing it adds no methods.
 */
package com.melletix.k9.activity.exchange.notes;

public interface INoteAction {

}
