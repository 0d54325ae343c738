package com.melletix.k9.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import pl.meldetro.contrib.k9.activity.LicenseActivity;
import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.activity.help.HelpStarter;

@RunWith(RobolectricTestRunner.class)
public class BasicSetupHelpTest {

    @Test
    public void welcomeOpensTheIntroductionAndTheAgreementOpensTheLicence() {
        SetupActivity setup = Robolectric.setupActivity(SetupActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        setup.findViewById(R.id.account_setup_welcome).performClick();
        Intent help = shadowOf(setup).getNextStartedActivity();
        assertEquals(HelpStarter.class.getName(), help.getComponent().getClassName());
        assertEquals(3, ((List) help.getSerializableExtra("pages")).size());

        setup.findViewById(R.id.account_setup_license_agreement).performClick();
        Intent licence = shadowOf(setup).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), licence.getComponent().getClassName());
    }
}
