package pl.meldetro.securephone.activity.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import pl.meldetro.securephone.activity.theme.ThemeManager;

/**
 * A settings activity with an action bar shown in the theme the user chose.
 */
public class MEPreferenceActivity extends SherlockPreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
    }
}
