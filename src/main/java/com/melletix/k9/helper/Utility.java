package com.melletix.k9.helper;

import android.database.Cursor;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class Utility {

    /**
     * The items' text joined by the separator: {SEEN, FLAGGED} and ',' give "SEEN,FLAGGED". Null for
     * null.
     */
    public static String combine(Object[] parts, char separator) {
        if (parts == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                // nothing to do
            }
        }
    }

    /**
     * A file of that name in the directory that does not exist yet: "a.pdf", else "a-1.pdf",
     * "a-2.pdf", ...
     */
    public static File createUniqueFile(File directory, String filename) {
        File file = new File(directory, filename);
        if (!file.exists()) {
            return file;
        }
        int dot = filename.lastIndexOf('.');
        String name = dot == -1 ? filename : filename.substring(0, dot);
        String extension = dot == -1 ? "" : filename.substring(dot);
        for (int i = 1; i < Integer.MAX_VALUE; i++) {
            file = new File(directory, name + "-" + i + extension);
            if (!file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * The form in which a server URI is stored in the preferences (base64 of its UTF-8 text).
     */
    public static String escapeUri(String uri) {
        if (uri == null) {
            return null;
        }
        return android.util.Base64.encodeToString(uri.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
    }

    /**
     * The URI stored by {@link #escapeUri(String)}; a URI stored as it is (it has a scheme) is
     * returned unchanged.
     */
    public static String unescapeUri(String stored) {
        if (stored == null || stored.indexOf(':') != -1) {
            return stored;
        }
        try {
            return new String(android.util.Base64.decode(stored, android.util.Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return stored;
        }
    }
}
