package pl.meldetro.contrib.k9.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void showsTheRawLicenceTextUnderItsTitle() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        LicenseActivity.start(caller, "Licence", R.raw.mysecuremail_license);

        LicenseActivity shown = Robolectric.buildActivity(LicenseActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        assertEquals("Licence", shown.getTitle().toString());
        ViewGroup content = (ViewGroup) shown.findViewById(android.R.id.content);
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("License agreement."));
    }
}
