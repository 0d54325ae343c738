/*
 * Builds a certificate chain, leaf first, by looking up the issuer of the last certificate added,
 * over and over. findIssuer tries the extra issuers given to the constructor, then the trusted
 * store, then the other store. A candidate counts only when issued finds that its subject equals
 * the child's issuer name and that its key verifies the child's signature. The walk stops at a
 * self-signed certificate, when no issuer is found, when an issuer is already in the chain, or at
 * ten certificates. ChainValidator uses issued to check each link.
 */
package pl.meldetro.smimelib.crypto.cert;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.operator.bc.BcECContentVerifierProviderBuilder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.Selector;

import pl.meldetro.smimelib.crypto.CertificateStore;

/**
 * Follows issuers from a certificate: first among the given additional issuers, then in the
 * trusted store, then in the other store. An issuer counts only when its key verifies the
 * signature. The chain ends at a self-signed certificate or where no issuer is found.
 */
public class ChainFinder {
    private final X509CertificateHolder cert;
    private final X509CertificateHolder[] additionalIssuers;
    private final CertificateStore others;
    private final CertificateStore trusted;
    private Date date = new Date();
    private boolean checkRevocation;

    public ChainFinder(X509CertificateHolder cert, X509CertificateHolder[] additionalIssuers,
                       CertificateStore others, CertificateStore trusted) {
        this.cert = cert;
        // Null becomes an empty array so the first loop of findIssuer runs no times instead of
        // failing.
        this.additionalIssuers = additionalIssuers == null ? new X509CertificateHolder[0] : additionalIssuers;
        this.others = others;
        this.trusted = trusted;
    }

    public ChainFinder setDate(Date date) {
        this.date = date;
        return this;
    }

    public ChainFinder setCheckRevocation(boolean checkRevocation) {
        this.checkRevocation = checkRevocation;
        return this;
    }

    /**
     * Returns a list holding exactly one CertificateChain, which always holds at least the
     * starting certificate, even when no issuer is found.
     */
    public List findChains() {
        List<X509CertificateHolder> chain = new ArrayList<X509CertificateHolder>();
        chain.add(cert);
        X509CertificateHolder current = cert;
        // The size test ends the walk after nine issuers: once the chain holds 10 certificates the
        // condition fails.
        while (!CertificateUtils.isSelfSigned(current) && chain.size() < 10) {
            X509CertificateHolder issuer = findIssuer(current);
            // Stopping at an issuer already in the chain breaks loops, such as two certificates
            // that each verify as the other's issuer.
            if (issuer == null || chain.contains(issuer)) {
                break;
            }
            chain.add(issuer);
            current = issuer;
        }
        List chains = new ArrayList();
        chains.add(new CertificateChain(chain.toArray(new X509CertificateHolder[chain.size()])));
        return chains;
    }

    private X509CertificateHolder findIssuer(final X509CertificateHolder child) {
        for (X509CertificateHolder candidate : additionalIssuers) {
            if (issued(candidate, child)) {
                return candidate;
            }
        }
        // The trusted store is searched before the other one, so its issuer wins when both hold
        // one; a null store is skipped.
        for (CertificateStore store : new CertificateStore[]{trusted, others}) {
            if (store == null) {
                continue;
            }
            Collection found = store.findCertificates(new SubjectSelector(child));
            for (Object candidate : found) {
                if (issued((X509CertificateHolder) candidate, child)) {
                    return (X509CertificateHolder) candidate;
                }
            }
        }
        return null;
    }

    static boolean issued(X509CertificateHolder issuer, X509CertificateHolder child) {
        // The cheap name comparison runs first, so a signature is verified only for a candidate
        // with the right name.
        if (!issuer.getSubject().equals(child.getIssuer())) {
            return false;
        }
        try {
            return child.isSignatureValid(verifier(issuer));
        } catch (Exception e) {
            return false;
        }
    }

    /** Checks what the issuer's key, RSA or elliptic-curve, signed. */
    public static ContentVerifierProvider verifier(X509CertificateHolder issuer) throws OperatorCreationException {
        // Any key that is not elliptic-curve goes to the RSA builder; a key of another kind makes
        // building fail, which issued turns into false.
        if (X9ObjectIdentifiers.id_ecPublicKey.equals(issuer.getSubjectPublicKeyInfo().getAlgorithm().getAlgorithm())) {
            return new BcECContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(issuer);
        }
        return new BcRSAContentVerifierProviderBuilder(new DefaultDigestAlgorithmIdentifierFinder()).build(issuer);
    }

    /** Matches certificates whose subject is the issuer of the given one. */
    static class SubjectSelector implements Selector {
        private final X509CertificateHolder child;

        SubjectSelector(X509CertificateHolder child) {
            this.child = child;
        }

        public boolean match(Object obj) {
            return obj instanceof X509CertificateHolder
                    && ((X509CertificateHolder) obj).getSubject().equals(child.getIssuer());
        }

        /**
         * The copy selects by the same child certificate.
         */
        public Object clone() {
            return new SubjectSelector(child);
        }
    }
}
