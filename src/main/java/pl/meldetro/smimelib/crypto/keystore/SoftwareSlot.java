package pl.meldetro.smimelib.crypto.keystore;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;

/**
 * A slot whose key is held in memory.
 */
public class SoftwareSlot implements Slot {
    private final String name;
    private X509CertificateHolder certificate;
    private AsymmetricKeyParameter privateKey;

    public SoftwareSlot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setKey(X509CertificateHolder certificate, AsymmetricKeyParameter privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    X509CertificateHolder getCertificate() {
        return certificate;
    }

    public AsymmetricKeyParameter getPrivateKey() {
        return privateKey;
    }
}
