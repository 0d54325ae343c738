package pl.meldetro.securemail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.meldetro.securephone.remote.R$id;
import pl.meldetro.securephone.remote.R$layout;

@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {

    @Test
    public void layoutInflatesByItsPinnedIdsAndHoldsPinnedViewIds() {
        assertEquals(R$layout.message_view_certificate, R.layout.message_view_certificate);
        View view = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R$layout.message_view_certificate, null);
        assertTrue(view.findViewById(R$id.smime_cert_email) instanceof TextView);
    }
}
