package pl.meldetro.securephone.activity.theme;

/**
 * A look the user can pick: its name and its style.
 */
public class ThemeItem {
    private final String name;
    private final int id;

    public ThemeItem(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /** The style resource of the theme. */
    public int getId() {
        return id;
    }
}
