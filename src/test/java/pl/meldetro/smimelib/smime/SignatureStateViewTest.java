package pl.meldetro.smimelib.smime;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.logicprobe.LogicMail.message.MessageEnvelope;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.meldetro.contrib.k9.view.SignedMultipartView;
import pl.meldetro.contrib.k9.view.SmimeMessagePartView;
import pl.meldetro.contrib.k9.view.SmimeMessageView;
import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.SmimeLibrary;

/** The message view's S/MIME part shows what the check of its signature found. */
@RunWith(RobolectricTestRunner.class)
public class SignatureStateViewTest {
    private static final byte[] TEXT = "Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes();

    @Test
    public void signedPartShowsItsSignatureState() throws Exception {
        new SmimeMessageFlowTest().keysAndProvider();
        MessageEnvelope envelope = new MessageEnvelope();
        envelope.from = new String[]{"alice@example.com"};
        envelope.to = envelope.from;
        SmimeMessageFlowTest.Recorder signing = new SmimeMessageFlowTest.Recorder();
        new SmimeSignTask(signing, out -> out.write(TEXT), envelope, SignedMessage::getEncoded,
                new SecurityPolicy(new LicenseSettings(), 0), new CertificateCache()).run();
        SignedMessage signed = new SignedMessage((byte[]) signing.details);

        assertEquals(SmimeLibrary.getMessage(139), stateShown(signed, TEXT));
        byte[] tampered = TEXT.clone();
        tampered[tampered.length - 4] = 'N';
        assertEquals(SmimeLibrary.getMessage(140), stateShown(signed, tampered));
    }

    private static String stateShown(SignedMessage signed, byte[] content) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LayoutInflater inflater = activity.getLayoutInflater();
        SmimeMessageView view = (SmimeMessageView) inflater.inflate(R.layout.message_view_smime_message, null);
        view.init();
        view.setSender("alice@example.com");
        SmimeMessagePartView part = (SmimeMessagePartView) inflater.inflate(R.layout.message_view_smime_part, null);
        view.getPartsLayout().addView(part);
        activity.setContentView(view);
        SignedMultipartView details = (SignedMultipartView) inflater.inflate(R.layout.message_view_signed_multipart, null);
        details.bind(part.getStatusIcon(), part.getStatusText(), new ByteArrayInputStream(content), signed);
        for (int i = 0; i < 200 && part.getStatusText().getText().length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return part.getStatusText().getText().toString();
    }
}
