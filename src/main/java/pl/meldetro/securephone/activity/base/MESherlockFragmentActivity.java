package pl.meldetro.securephone.activity.base;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.theme.ThemeManager;

/**
 * A fragment activity with an action bar shown in the theme the user chose.
 */
public class MESherlockFragmentActivity extends SherlockFragmentActivity {

    /** What a subclass sets before {@code super.onCreate}. */
    protected final ActivityHelper activityHelper = new ActivityHelper();

    public static class ActivityHelper {
        boolean dialogMode;

        /** In dialog mode the activity floats over the one below it. */
        public void setDialogMode(boolean dialogMode) {
            this.dialogMode = dialogMode;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(activityHelper.dialogMode ? R.style.Theme_Security_Dialog : ThemeManager.getInstance().getThemeId());
        super.onCreate(savedInstanceState);
    }
}
