package pl.meldetro.securephone.android.activity.wizard.csr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlotProtectionParameters;

@RunWith(RobolectricTestRunner.class)
public class SlotInitializationViewTest {

    @Test
    public void softwareSlotTakesAPasswordTypedTwiceAndRefusesShortOrMismatchedOnes() {
        SlotInitializationView view = new SlotInitializationView(RuntimeEnvironment.getApplication());
        view.setKeystore(new SlotKeystore(new SoftwareSlot("software")));
        EditText password = (EditText) view.findViewById(R.id.certwizard_password);
        EditText retyped = (EditText) view.findViewById(R.id.certwizard_retype_password);

        password.setText("abc");
        retyped.setText("abc");
        assertNull(view.getValidParameters());
        assertNotNull(password.getError());

        password.setText("abcdef");
        retyped.setText("abcdeg");
        assertNull(view.getValidParameters());
        assertNull(password.getError());
        assertNotNull(retyped.getError());

        retyped.setText("abcdef");
        assertEquals("abcdef", ((SoftwareSlotProtectionParameters) view.getValidParameters()).getPassword());
        assertNull(retyped.getError());
    }
}
