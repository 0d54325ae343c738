/*
 * Tells whether a string is null or has no characters; blanks count as content.
 */
package com.melletix.k9.helper;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
