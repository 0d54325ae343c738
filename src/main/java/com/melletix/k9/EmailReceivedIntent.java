/*
 * Declares an empty class with no members or behavior.
 */
package com.melletix.k9;

public class EmailReceivedIntent {
}
