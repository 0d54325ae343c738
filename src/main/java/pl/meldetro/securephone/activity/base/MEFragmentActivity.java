package pl.meldetro.securephone.activity.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import pl.meldetro.securephone.activity.theme.ThemeManager;
import pl.meldetro.securephone.lockscreen.LockGuard;

/**
 * A fragment activity with an action bar shown in the theme the user chose. A subclass that calls
 * {@link #initActivity()} gets a {@link LockGuard} that it may enable.
 */
public class MEFragmentActivity extends SherlockFragmentActivity {

    protected LockGuard lockGuard;

    protected void initActivity() {
        lockGuard = new LockGuard(this);
    }

    protected void initTheme() {
        setTheme(ThemeManager.getInstance().getThemeId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initTheme();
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
