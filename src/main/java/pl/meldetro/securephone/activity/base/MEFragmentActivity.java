package pl.meldetro.securephone.activity.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import pl.meldetro.securephone.activity.theme.ThemeManager;

/**
 * A fragment activity with an action bar shown in the theme the user chose.
 */
public class MEFragmentActivity extends SherlockFragmentActivity {

    protected void initTheme() {
        setTheme(ThemeManager.getInstance().getThemeId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initTheme();
        super.onCreate(savedInstanceState);
    }
}
