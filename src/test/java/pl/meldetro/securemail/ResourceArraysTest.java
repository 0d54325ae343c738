package pl.meldetro.securemail;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourceArraysTest {

    /** The editors index these arrays by position: labels by the values' index, days by weekday. */
    @Test
    public void arraysTheCodeIndexesTogetherHaveMatchingLengths() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        assertEquals(r.getIntArray(R.array.exchange_calendar_reminder_values).length,
                r.getStringArray(R.array.exchange_calendar_reminder).length);
        assertEquals(7, r.getStringArray(R.array.exchange_calendar_week_days).length);
        assertEquals(12, r.getStringArray(R.array.exchange_calendar_year_months).length);
    }
}
