package pl.meldetro.smimelib.crypto;

import java.util.Collection;

import org.bouncycastle.util.Selector;

/**
 * A store of certificates that can be searched with a selector.
 */
public interface CertificateStore {

    Collection findCertificates(Selector selector);
}
