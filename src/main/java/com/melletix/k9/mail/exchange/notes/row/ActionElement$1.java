/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.melletix.k9.mail.exchange.notes.row;

class ActionElement$1
{
}
