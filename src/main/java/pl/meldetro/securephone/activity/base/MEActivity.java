package pl.meldetro.securephone.activity.base;

import android.os.Bundle;

import android.app.Activity;

import pl.meldetro.securephone.activity.theme.ThemeManager;

/**
 * A plain activity shown in the theme the user chose.
 */
public class MEActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
    }
}
