package pl.meldetro.securephone.activity.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockActivity;

import pl.meldetro.securephone.activity.theme.ThemeManager;

/**
 * An activity with an action bar shown in the theme the user chose.
 */
public class MESherlockActivity extends SherlockActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
    }
}
