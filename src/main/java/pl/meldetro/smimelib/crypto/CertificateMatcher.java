/*
 * Certificate store that also returns all certificates a selector matches.
 */
package pl.meldetro.smimelib.crypto;

public interface CertificateMatcher extends CertificateStore {

    java.util.Collection select(org.bouncycastle.util.Selector certSelector);

}
