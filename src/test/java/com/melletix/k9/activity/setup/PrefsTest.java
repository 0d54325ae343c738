package com.melletix.k9.activity.setup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.CheckBoxPreference;

import com.melletix.k9.K9;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void aChangedGlobalSettingTakesEffectAndIsStored() {
        Prefs prefs = Robolectric.setupActivity(Prefs.class);
        assertTrue(K9.isUndoEnabled());

        ((CheckBoxPreference) prefs.findPreference("undoEnabled")).setChecked(false);

        assertFalse(K9.isUndoEnabled());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences(K9.PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean("undoEnabled", true));
    }
}
