package pl.meldetro.securephone.remote.service;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import pl.meldetro.securephone.remote.CertificateList;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteCertHelpers;

/**
 * Certificate checks of the key store service, made with the certificates it holds: the trusted
 * roots (the user's and the system's) and the other certificates as intermediates.
 */
class CertHelpersEndpoint extends IRemoteCertHelpers.Stub {
    private final CertStoreEndpoint intermediates;
    private final CertStoreEndpoint[] roots;

    CertHelpersEndpoint(CertStoreEndpoint intermediates, CertStoreEndpoint... roots) {
        this.intermediates = intermediates;
        this.roots = roots;
    }

    /**
     * The chain from the certificate up to a trusted root, each link checked by its issuer's
     * signature. Fails when no trusted root is reached.
     */
    @Override
    public CertificateList buildChain(byte[] certificate, ExceptionInfo exceptionInfo) {
        try {
            List<byte[]> chain = new ArrayList<byte[]>();
            X509CertificateHolder current = new X509CertificateHolder(certificate);
            while (true) {
                chain.add(current.getEncoded());
                if (isTrusted(current)) {
                    return new CertificateList(chain);
                }
                X509CertificateHolder issuer = findIssuer(current);
                if (issuer == null || issuer.equals(current)) {
                    throw new CertificateException("No trusted root for " + current.getSubject());
                }
                current = issuer;
            }
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    private boolean isTrusted(X509CertificateHolder certificate) throws Exception {
        for (CertStoreEndpoint store : roots) {
            if (store.getCertificates().contains(certificate)) {
                return true;
            }
        }
        return false;
    }

    private X509CertificateHolder findIssuer(X509CertificateHolder certificate) throws Exception {
        List<X509CertificateHolder> candidates = new ArrayList<X509CertificateHolder>(intermediates.getCertificates());
        for (CertStoreEndpoint store : roots) {
            candidates.addAll(store.getCertificates());
        }
        for (X509CertificateHolder candidate : candidates) {
            if (candidate.getSubject().equals(certificate.getIssuer()) && certificate.isSignatureValid(
                    new JcaContentVerifierProviderBuilder().build(candidate))) {
                return candidate;
            }
        }
        return null;
    }
}
