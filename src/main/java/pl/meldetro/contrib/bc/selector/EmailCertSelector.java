/*
 * Selects certificate holders whose e-mail address, as CertificateUtils extracts it, equals the
 * given address ignoring case.
 */
package pl.meldetro.contrib.bc.selector;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.smimelib.crypto.cert.CertificateUtils;

/**
 * Matches certificates issued for an e-mail address (compared ignoring case).
 */
public class EmailCertSelector extends CertSelector {
    private final String email;

    public EmailCertSelector(String email) {
        this.email = email;
    }

    @Override
    public Object getCriteria() {
        return email;
    }

    public boolean match(Object obj) {
        // Objects of other types never match. If getEmail returns null, equalsIgnoreCase gives
        // false.
        return obj instanceof X509CertificateHolder
                && email.equalsIgnoreCase(CertificateUtils.getEmail((X509CertificateHolder) obj));
    }
}
