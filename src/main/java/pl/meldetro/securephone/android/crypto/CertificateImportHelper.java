/*
 * Stores a certificate the user confirmed in one of three places: the certificate checker for
 * other people, the software slot holding the matching RSA private key for the user's own, or the
 * root store for roots. Each path reports its outcome to the listener exactly once, through
 * report.
 */
package pl.meldetro.securephone.android.crypto;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PublicKeyFactory;

import pl.meldetro.securephone.android.activity.CertificateImportConfirmationDialogFragment.CertificateImportResultListener;
import pl.meldetro.securephone.remote.smimelib.RemoteRootCertStoreWrapper;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;

/**
 * Puts a confirmed certificate into its store and tells the listener how it went.
 */
public class CertificateImportHelper {

    /**
     * Any failure is caught and reported; String.valueOf turns a null exception message into the
     * text "null", so the listener always gets a non-null error on failure.
     */
    public static void importOthersCertificate(X509CertificateHolder certificate, CertificateImportResultListener listener) {
        try {
            SmimeLibrary.getCertificateChecker().addCertificate(certificate);
            report(listener, certificate, null);
        } catch (Exception e) {
            report(listener, certificate, String.valueOf(e.getMessage()));
        }
    }

    /**
     * The certificate goes to the software slot that holds its private key (one issued for a
     * request of that slot).
     */
    public static void importOwnCertificate(X509CertificateHolder certificate, CertificateImportResultListener listener) {
        try {
            // Only RSA public keys are handled here; for any other key type the cast throws, and
            // the catch below reports the failure.
            RSAKeyParameters publicKey = (RSAKeyParameters) PublicKeyFactory.createKey(certificate.getSubjectPublicKeyInfo());
            for (SlotKeystore keystore : SmimeLibrary.getKeyStoreManager().getKeystores()) {
                if (keystore.getSlot() instanceof SoftwareSlot) {
                    SoftwareSlot slot = (SoftwareSlot) keystore.getSlot();
                    // Keys are matched by modulus: a slot whose RSA private key shares the
                    // certificate's modulus holds that certificate's key pair. Slots without an
                    // RSA private key are passed over.
                    if (slot.getPrivateKey() instanceof RSAKeyParameters
                            && ((RSAKeyParameters) slot.getPrivateKey()).getModulus().equals(publicKey.getModulus())) {
                        // The slot keeps its existing private key and gains the certificate; the
                        // first matching slot wins and the loop stops.
                        slot.setKey(certificate, slot.getPrivateKey());
                        report(listener, certificate, null);
                        return;
                    }
                }
            }
            report(listener, certificate, "No slot holds the key of " + CertificateUtils.getCommonName(certificate));
        } catch (Exception e) {
            report(listener, certificate, String.valueOf(e.getMessage()));
        }
    }

    /**
     * A failure is reported to the listener and then rethrown, so both the listener and the caller
     * learn of it. The method returns true only on success.
     */
    public static boolean importRootCertificate(X509CertificateHolder certificate, CertificateImportResultListener listener) throws Exception {
        try {
            ((RemoteRootCertStoreWrapper) SmimeLibrary.getCertificateStore()).addCertificate(certificate);
        } catch (Exception e) {
            report(listener, certificate, String.valueOf(e.getMessage()));
            throw e;
        }
        report(listener, certificate, null);
        return true;
    }

    /**
     * Success is signalled by a null error; the array always holds a single entry, the
     * certificate's common name.
     */
    private static void report(CertificateImportResultListener listener, X509CertificateHolder certificate, String error) {
        listener.onImportResult(error == null, new String[]{CertificateUtils.getCommonName(certificate)}, error);
    }
}
