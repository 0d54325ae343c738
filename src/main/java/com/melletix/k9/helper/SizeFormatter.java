package com.melletix.k9.helper;

import android.content.Context;
import android.text.format.Formatter;

public class SizeFormatter {
    /**
     * A size in bytes for the user, as "1.2 MB".
     */
    public static String formatSize(Context context, long size) {
        return Formatter.formatShortFileSize(context, size);
    }
}
