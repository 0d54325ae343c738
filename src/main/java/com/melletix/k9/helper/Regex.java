package com.melletix.k9.helper;

import java.util.regex.Pattern;

public class Regex {
    /**
     * An e-mail address: local part, "@", domain.
     */
    public static final Pattern EMAIL_ADDRESS_PATTERN = android.util.Patterns.EMAIL_ADDRESS;

    /**
     * Held by whoever uses {@link #EMAIL_ADDRESS_PATTERN}.
     */
    public static final Object EMAIL_ADDRESS_LOCK = new Object();
}
