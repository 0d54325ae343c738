package pl.meldetro.securephone.activity.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import pl.meldetro.securephone.activity.theme.ThemeManager;
import pl.meldetro.securephone.lockscreen.LockGuard;

/**
 * A settings activity with an action bar shown in the theme the user chose. A subclass that calls
 * {@link #initActivity()} gets a {@link LockGuard} that it may enable.
 */
public class MEPreferenceActivity extends SherlockPreferenceActivity {

    protected LockGuard lockGuard;

    protected void initActivity() {
        lockGuard = new LockGuard(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(ThemeManager.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lockGuard != null) {
            lockGuard.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (lockGuard != null) {
            lockGuard.onPause();
        }
    }
}
