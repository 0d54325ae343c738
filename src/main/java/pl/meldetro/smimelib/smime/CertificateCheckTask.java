/*
 * Checks, on its own thread, the certificate of a signed message's signer and reports the outcome
 * through the listener. It takes the first certificate among the signer certificates and requires
 * an expected signer address that matches the address read from that certificate. It then builds a
 * chain with help from the certificates embedded in the message and checks it at the current time.
 * A failed precondition reports status 4, while the chain result picks status 2, 1 or 4. At most
 * one notification is sent per run.
 */
package pl.meldetro.smimelib.smime;

import java.util.Date;
import java.util.Vector;

import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;
import pl.meldetro.smimelib.crypto.cert.Rules;

public class CertificateCheckTask extends ListenerThread
{
    private final SignedMessage message;
    private final String signerEmail;


    public CertificateCheckTask(SignedMessage message, StatusListener listener, String signerEmail)
    {
        super(listener);
        this.message = message;
        this.signerEmail = signerEmail;
    }

    @Override
    public void run()
    {
        // Short delay before the check starts
        try
        {
            // An interrupt only cuts the pause short; the check carries on afterwards.
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            // do nothing
        }

        // Take the first certificate found for the signers
        java.util.Collection certs = message.getSignerCertificates();
        // getSignerCertificates may also hold plain signer IDs when no certificate was found, so
        // non-certificate entries are skipped; if there are only IDs, signerCert stays null.
        org.bouncycastle.cert.X509CertificateHolder signerCert = null;
        for (java.util.Iterator ce = certs.iterator(); ce.hasNext();)
        {
            Object cert = ce.next();
            if (cert instanceof org.bouncycastle.cert.X509CertificateHolder)
            {
                signerCert = (org.bouncycastle.cert.X509CertificateHolder) cert;
                break;
            }
        }
        if (signerCert == null)
        {
            listener.notify(SmimeLibrary.getMessage(132),
                    4, null);
        }
        else
        {
            if (signerEmail == null)
            {
                listener.notify(SmimeLibrary.getMessage(133),
                        4, null);
            }
            else
            {
                // Case-insensitive match; a null address fails the comparison and reports message 134.
                if (!signerEmail.equalsIgnoreCase(CertificateUtils.getEmail(signerCert)))
                {
                    listener.notify(SmimeLibrary.getMessage(134),
                            4, null);
                }
                else
                {
                    // The embedded certificates are copied into an array because buildChain takes
                    // one; a message without certificates gives a zero-length array.
                    Vector embeddedCertsVector = message.getCertificates();
                    org.bouncycastle.cert.X509CertificateHolder[] embeddedCerts = new org.bouncycastle.cert.X509CertificateHolder[embeddedCertsVector.size()];
                    embeddedCertsVector.copyInto(embeddedCerts);

                    // Build the signer's chain with the help of the embedded certificates
                    org.bouncycastle.cert.X509CertificateHolder[] chain = SmimeLibrary.getCertificateBuilder().buildChain(signerCert,
                            embeddedCerts, true);
                    long status = SmimeLibrary.getCertificateBuilder().checkChainStatus(chain,
                            (new Date()).getTime(), true, false);
                    // Only results 0, 1 and 2 are handled: 0 reports message 135 with status 2,
                    // and 1 and 2 append Rules.describe(status) and a period to message 136 or
                    // 137. Any other value matches no case and sends no notification.
                    switch (Rules.statusOf(status))
                    {
                        case 0:
                            listener.notify(SmimeLibrary.getMessage(135),
                                    2, null);
                            break;
                        case 1:
                            String msg = new StringBuffer(SmimeLibrary.getMessage(136)).
                                    append(Rules.describe(status)).
                                    append(".").toString();
                            listener.notify(msg, 1, null);
                            break;
                        case 2:
                            msg = new StringBuffer(SmimeLibrary.getMessage(137)).
                                    append(Rules.describe(status)).
                                    append(".").toString();
                            listener.notify(msg, 4, null);
                            break;
                    }
                }
            }
        }
    }
}
