/*
 * Checks each given certificate on a background thread. A certificate outside its validity dates
 * is reported as EXPIRED without further checks. Any other certificate gets the chain builder's
 * verdict at the current time, with revocation checked when the constructor asked for it, mapped
 * to a ValidationStatus. Each result is published as it is found and delivered to the listener on
 * the main thread.
 */
package pl.meldetro.securephone.android.crypto.ocsp;

import android.os.AsyncTask;

import org.bouncycastle.cert.X509CertificateHolder;

import java.util.Date;

import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateChecks;

/**
 * Checks certificates off the main thread: their dates, then their chain (and, if asked, their
 * revocation) through the library's chain builder. The listener hears each result on the main
 * thread.
 */
public class CertificateStatusCheckingAsyncTask extends AsyncTask<X509CertificateHolder, Object, Void> {
    private final OnCertificateValidationStatusChangeListener listener;
    private final boolean checkRevocation;

    public CertificateStatusCheckingAsyncTask(OnCertificateValidationStatusChangeListener listener, boolean checkRevocation) {
        this.listener = listener;
        this.checkRevocation = checkRevocation;
    }

    @Override
    protected Void doInBackground(X509CertificateHolder... certificates) {
        for (X509CertificateHolder certificate : certificates) {
            // A fresh time is taken for every certificate, and the same instant is used for both
            // the date check and the chain check.
            Date now = new Date();
            ValidationStatus status = certificate.isValidOn(now)
                    ? CertificateChecks.getValidationStatus(SmimeLibrary.getCertificateBuilder().computeCertValidity(
                            certificate, now.getTime(), checkRevocation, true))
                    : ValidationStatus.EXPIRED;
            // The certificate and its status travel as an Object pair; onProgressUpdate reads them
            // back by position, so their order here must match.
            publishProgress(certificate, status);
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        listener.onValidationStatusChanged((X509CertificateHolder) values[0], (ValidationStatus) values[1]);
    }
}
