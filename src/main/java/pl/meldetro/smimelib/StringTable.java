package pl.meldetro.smimelib;

/**
 * The library's own texts, looked up by number. The table itself is not part of the project, so a
 * lookup gives the number as text.
 */
public final class StringTable {

    private StringTable() {
    }

    public static String get(int id) {
        return String.valueOf(id);
    }
}
