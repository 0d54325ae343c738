/*
 * Adapts the client-side RemoteCertHelpers to the S/MIME library's chain builder. It gives
 * AbstractChainBuilder a CertificateRepository whose issuer links are stored and looked up through
 * the key store service. Certificates cross in their encoded form in both directions. Service
 * errors go through rethrowAsIllegalState, and encoding errors become IllegalStateException, since
 * the repository methods declare no checked exceptions.
 */
package pl.meldetro.securephone.remote.smimelib;

import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;

import pl.meldetro.securephone.remote.client.RemoteCertHelpers;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.smimelib.crypto.AbstractChainBuilder;
import pl.meldetro.smimelib.crypto.certbase.CertificateRepository;

/**
 * Builds and checks chains over the remote stores; the key store service remembers which
 * certificate issued which.
 */
public class RemoteCertHelpersWrapper extends AbstractChainBuilder {

    public RemoteCertHelpersWrapper(final RemoteCertHelpers helpers) {
        // The anonymous repository captures helpers and keeps no cache, so every saveIssuer and
        // findIssuer is a remote call.
        super(new CertificateRepository() {
            @Override
            public void saveIssuer(X509CertificateHolder child, X509CertificateHolder issuer) {
                try {
                    helpers.saveIssuer(child.getEncoded(), issuer.getEncoded());
                } catch (SecurePhoneException e) {
                    RemoteSmimelibUtils.rethrowAsIllegalState(e);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public X509CertificateHolder findIssuer(X509CertificateHolder child) {
                try {
                    byte[] issuer = helpers.findIssuer(child.getEncoded());
                    // A null answer means the service knows no issuer for child and is passed on
                    // as null rather than as an error.
                    return issuer != null ? new X509CertificateHolder(issuer) : null;
                } catch (SecurePhoneException e) {
                    RemoteSmimelibUtils.rethrowAsIllegalState(e);
                    // Needed for the compiler after the call above; null is what the builder gets
                    // if rethrowAsIllegalState returns normally.
                    return null;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }
}
