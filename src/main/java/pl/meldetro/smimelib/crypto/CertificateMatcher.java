package pl.meldetro.smimelib.crypto;

/**
 * Adds selector-based lookup on top of CertificateStore.
 */
public interface CertificateMatcher extends CertificateStore {

    java.util.Collection select(lib.org.bouncycastle.util.f certSelector);

}
