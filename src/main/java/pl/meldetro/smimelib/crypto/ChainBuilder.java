/*
 * Declares chain building and validity checking. Implementations supply buildChains, the two
 * validity computations, issuer storage and provider lookup; the default methods only combine
 * them. Validity is a long of status bits, which CertificateChecks reads as OK only when it is 0.
 * buildChain and checkChainStatus just forward to buildChains and computeChainValidity.
 */
package pl.meldetro.smimelib.crypto;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.smimelib.crypto.csr.CertificateProvider;
import pl.meldetro.smimelib.crypto.csr.RequestException;

/**
 * Builds certificate chains (leaf first) and computes their validity bits (see cert.Rules).
 */
public interface ChainBuilder {

    X509CertificateHolder[] buildChains(X509CertificateHolder cert, X509CertificateHolder[] additionalIssuers,
                                        boolean withOcsp);

    long computeChainValidity(X509CertificateHolder[] chain, long from, boolean crl, boolean checkRoot);

    long computeCertValidity(X509CertificateHolder cert, long from, boolean crl, boolean checkRoot);

    void storeIssuer(X509CertificateHolder child, boolean crl) throws RequestException;

    CertificateProvider findProvider(X509CertificateHolder c) throws RequestException;

    default X509CertificateHolder[] buildChain(X509CertificateHolder cert, X509CertificateHolder[] additionalIssuers,
                                               boolean withOcsp) {
        return buildChains(cert, additionalIssuers, withOcsp);
    }

    /**
     * Validity bits of the chain built for cert, with the given certificates as possible issuers.
     */
    default long createCertificate(X509CertificateHolder cert, X509CertificateHolder[] additionalIssuers, long from,
                                   boolean crl, boolean checkRoot) {
        // The chain is built first, so computeChainValidity sees the certificates in leaf-first
        // order as buildChains returns them.
        return computeChainValidity(buildChains(cert, additionalIssuers, crl), from, crl, checkRoot);
    }

    default long checkChainStatus(
X509CertificateHolder[] chain, long from, boolean crl, boolean checkRoot) {
        return computeChainValidity(chain, from, crl, checkRoot);
    }
}
