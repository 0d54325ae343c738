/*
 * Declares one measure method that returns a long and may throw any exception.
 */
package com.melletix.k9;

public interface Measurable {
    public long measure() throws Exception;
}
