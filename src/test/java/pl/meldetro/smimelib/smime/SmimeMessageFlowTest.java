package pl.meldetro.smimelib.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.logicprobe.LogicMail.message.MessageEnvelope;
import org.robolectric.RobolectricTestRunner;

/**
 * The library's signing task with the provider the program registers at its start, where no
 * licence is held.
 */
@RunWith(RobolectricTestRunner.class)
public class SmimeMessageFlowTest {

    @Test
    public void withoutLicenceNothingIsSigned() {
        MessageEnvelope envelope = new MessageEnvelope();
        envelope.from = new String[]{"alice@example.com"};
        envelope.to = envelope.from;
        final Object[] report = new Object[3];
        new SmimeSignTask(new StatusListener() {
            public boolean isEnabled(String objectId, int notification) {
                return true;
            }

            public void notify(String objectId, int notification, Object parameter) {
                report[0] = objectId;
                report[1] = notification;
                report[2] = parameter;
            }
        }, out -> out.write("Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes()), envelope,
                SignedMessage::getEncoded, new SecurityPolicy(new LicenseSettings(), 0), new CertificateCache()).run();

        assertEquals(LicenseSettings.getDisplayName(), report[0]);
        assertEquals(4, report[1]);
        assertNull(report[2]);
    }
}
