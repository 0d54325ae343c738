package com.melletix.k9.mail.exchange.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melletix.k9.K9;
import com.melletix.k9.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTrialHandlerTest {

    @Test
    public void trialRunsThirtyDaysAndNothingUnlocksExchange() {
        ExchangeTrialHandler trial = ExchangeTrialHandler.getInstance();
        assertFalse(trial.isTrialActive());

        trial.startTrialIfNotStarted();
        assertTrue(trial.isTrialActive());
        assertEquals(29, trial.getRemainingTrialDays());
        assertFalse(trial.isExchangeUnlocked());

        long started31DaysAgo = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
        Preferences.getPreferences(K9.app).getSharedPreferences().edit().putLong("KEY_TRIAL_BEGIN_DATE", started31DaysAgo).commit();
        trial.startTrialIfNotStarted();
        assertFalse(trial.isTrialActive());
        assertTrue(trial.getRemainingTrialDays() <= 0);
        assertFalse(trial.isExchangeUnlocked());
    }
}
