package pl.meldetro.securephone.android.util;

import java.util.Comparator;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.smimelib.crypto.ChainBuilder;
import pl.meldetro.smimelib.crypto.cert.Rules;

/**
 * Orders certificates so that the best one is the greatest: the one whose chain checks with the
 * better status now (valid, then valid with a warning, then invalid), and among equals the one that
 * stays valid the longest.
 */
public class BestCertificateComparator implements Comparator<X509CertificateHolder> {

    private final ChainBuilder chainBuilder;

    public BestCertificateComparator(ChainBuilder chainBuilder) {
        this.chainBuilder = chainBuilder;
    }

    @Override
    public int compare(X509CertificateHolder a, X509CertificateHolder b) {
        long now = System.currentTimeMillis();
        int byStatus = Integer.compare(status(b, now), status(a, now));
        return byStatus != 0 ? byStatus : a.getNotAfter().compareTo(b.getNotAfter());
    }

    private int status(X509CertificateHolder cert, long now) {
        return Rules.statusOf(chainBuilder.createCertificate(cert, new X509CertificateHolder[0], now, false, true));
    }
}
