package pl.meldetro.securemail.lockscreen.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.meldetro.securephone.lockscreen.LockscreenActivity;
import pl.meldetro.securephone.lockscreen.LockscreenManager;
import pl.meldetro.securephone.lockscreen.LockscreenManager.LockMode;

@RunWith(RobolectricTestRunner.class)
public class LockscreenSettingsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void lockedSettingsShowTheLockScreenAndChoosingNoneClearsTheLock() {
        LockscreenManager manager = LockscreenManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        manager.setLockMode(LockMode.NUMBERS);
        manager.lock();

        LockscreenSettings settings = Robolectric.setupActivity(LockscreenSettings.class);
        assertEquals(LockscreenActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        Preference none = settings.findPreference("lockscreen_none");
        none.getOnPreferenceClickListener().onPreferenceClick(none);
        assertEquals(LockMode.NONE, manager.getLockMode());
        assertTrue(settings.isFinishing());
    }
}
