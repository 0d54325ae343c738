package pl.meldetro.smimelib.crypto;

import org.bouncycastle.cert.X509CertificateHolder;

/**
 * The store of other people's certificates, with what their signed messages told about them.
 */
public interface CertificateChecker extends CertificateSource, CertificateStore {

    void addCertificate(X509CertificateHolder certificate) throws CertStoreException;

    SmimeCapabilities getCapabilities(X509CertificateHolder certificate);

    void storeSmimeCapabilities(X509CertificateHolder certificate, SmimeCapabilities capabilities)
            throws CertStoreException;

    void storeEncryptionKeyPreference(String email, EncryptionKeyPreference preference)
            throws CertStoreException;
}
