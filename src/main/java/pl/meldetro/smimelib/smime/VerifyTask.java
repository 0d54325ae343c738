/*
 * Verifies a signed message by running the certificate check and the signature check on two
 * threads at once, then sends one combined notification. Each worker reports into its own
 * StatusCollector, whose isEnabled always answers false, so any prompt a worker raises is
 * declined. After both threads are joined, the two statuses are packed into one number and a
 * summary message is chosen. The details carry each collector's message list.
 */
package pl.meldetro.smimelib.smime;

import java.util.Vector;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.smimelib.SmimeLibrary;

public class VerifyTask extends ListenerThread
{
    private final SignedMessage message;
    private final StreamWriter data;
    private final String signerEmail;

    public VerifyTask(SignedMessage message, StreamWriter data, String signerEmail,
                      StatusListener listener)
    {
        super(listener);
        this.message = message;
        this.data = data;
        this.signerEmail = signerEmail;
    }

    @Override
    public void run()
    {
        if (this.message == null)
        {
            listener.notify(SmimeLibrary.getMessage(138), 4, null);
        }
        else
        {
            // Unlicensed use reports message 166 with status 36 and the license display name as
            // details, and starts no workers.
            if (!LicenseSettings.isLicensed())
                listener.notify(SmimeLibrary.getMessage(166), 36, LicenseSettings.getDisplayName());
            else
            {
                StatusCollector certStatus = new StatusCollector();
                ListenerThread certThread = new CertificateCheckTask(message, certStatus, signerEmail);
                StatusCollector verifyStatus = new StatusCollector();
                ListenerThread verifyThread = new SignatureVerifyThread(message, data, verifyStatus);
                certThread.start();
                verifyThread.start();
                try
                {
                    certThread.join();
                    verifyThread.join();
                }
                catch (InterruptedException e)
                {
                    // On interrupt the wait ends early and the collectors are read as they stand.
                    if (MLog.enabled) MLog.log(MLog.tagOf(this), "Interrupted when waiting for worker threads: " + e.getMessage());
                }
                int status = certStatus.getStatus();
                // The certificate status sits in the low three bits and the verification status is
                // shifted left by 3. For example, cert 2 and verify 2 give 2 + 16 = 18, and cert 4
                // and verify 2 give 20.
                status += verifyStatus.getStatus() << 3;
                String msg;
                // If both statuses are 2, message 139 is used; otherwise a certificate status of 4
                // takes precedence over a verification status of 4.
                if (certStatus.getStatus() == 2 &&
                    verifyStatus.getStatus() == 2)
                {
                    msg = SmimeLibrary.getMessage(139);
                }
                else if (certStatus.getStatus() == 4)
                {
                    msg = SmimeLibrary.getMessage(240);
                }
                else if (verifyStatus.getStatus() == 4)
                {
                    msg = SmimeLibrary.getMessage(140);
                }
                else
                {
                    msg = SmimeLibrary.getMessage(141);
                }

                // The details vector holds the certificate messages first, then the verification
                // messages.
                Vector details = new Vector(2);
                details.addElement(certStatus.getMessages());
                details.addElement(verifyStatus.getMessages());
                listener.notify(msg, status, details);
            }
        }
    }
}
