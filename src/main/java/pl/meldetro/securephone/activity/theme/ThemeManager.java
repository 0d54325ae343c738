package pl.meldetro.securephone.activity.theme;

import android.app.Activity;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * The themes of the program and the one in use. The choice is kept in shared preferences and
 * applied by the base activities when they are created.
 */
public class ThemeManager {

    private static final String PREFS_NAME = "theme";
    private static final String KEY_THEME = "theme_name";

    private static final List<ThemeItem> THEMES = Arrays.asList(
            new ThemeItem("HoloLight", R.style.Theme_Sherlock_Light),
            new ThemeItem("HoloDarkAB", R.style.Theme_Sherlock_Light_DarkActionBar),
            new ThemeItem("HoloFullDark", R.style.Theme_Sherlock),
            new ThemeItem("HoloRed", R.style.Theme_Sherlock_Light_DarkActionBar),
            new ThemeItem("HoloRedChristmas", R.style.Theme_Sherlock_Light_DarkActionBar),
            new ThemeItem("WorldCup2014", R.style.Theme_Sherlock_Light_DarkActionBar));

    private static ThemeManager instance;

    private ThemeItem current = THEMES.get(1);

    public static synchronized ThemeManager getInstance() {
        if (instance == null) {
            instance = new ThemeManager();
        }
        return instance;
    }

    public static List<ThemeItem> getThemes() {
        return THEMES;
    }

    public static ThemeItem getCurrentTheme() {
        return getInstance().current;
    }

    /** The style resource of the theme in use. */
    public int getThemeId() {
        return current.getId();
    }

    /** Reads the stored choice. */
    public void load(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_THEME, null);
        for (ThemeItem item : THEMES) {
            if (item.getName().equals(name)) {
                current = item;
            }
        }
    }

    /** Makes the theme the one in use, stores the choice and shows the activity in it again. */
    public static void applyTheme(Activity activity, ThemeItem theme) {
        ThemeManager manager = getInstance();
        if (manager.current == theme) {
            return;
        }
        manager.current = theme;
        activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_THEME, theme.getName()).commit();
        activity.recreate();
    }
}
