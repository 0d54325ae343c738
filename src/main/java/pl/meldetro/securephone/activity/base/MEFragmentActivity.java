package pl.meldetro.securephone.activity.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import pl.meldetro.securephone.activity.theme.ThemeManager;

/**
 * A fragment activity with an action bar shown in the theme the user chose.
 */
public class MEFragmentActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
    }
}
