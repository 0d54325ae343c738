/*
 * Builds certificate chains and derives validity from them for concrete chain builders.
 * buildChains runs ChainFinder against the library's certificate checker and store and keeps the
 * first chain found. computeCertValidity and storeIssuer build a chain first, then validate it or
 * save its second entry as the issuer. Certificate providers are fetched lazily and matched by
 * issuer common name.
 */
package pl.meldetro.smimelib.crypto;

import java.util.Date;

import java.util.List;
import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateChain;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;
import pl.meldetro.smimelib.crypto.cert.ChainFinder;
import pl.meldetro.smimelib.crypto.cert.ChainValidator;
import pl.meldetro.smimelib.crypto.certbase.CertificateRepository;
import pl.meldetro.smimelib.crypto.csr.CertificateProvider;
import pl.meldetro.smimelib.crypto.csr.RequestException;

public abstract class AbstractChainBuilder implements ChainBuilder{
    protected final CertificateRepository repository;

    protected CertificateProvider[] providers = null;
    public AbstractChainBuilder(CertificateRepository repository) {
        this.repository = repository;
    }

    @Override
    public X509CertificateHolder[] buildChains(X509CertificateHolder cert, X509CertificateHolder[] additionalIssuers, boolean withOcsp) {
        ChainFinder builder = new ChainFinder(cert, additionalIssuers,
                SmimeLibrary.getCertificateChecker(), SmimeLibrary.getCertificateStore());
        // Chains are searched as of the current time; withOcsp only switches revocation checking
        // during the search.
        List chains =  builder
                .setDate(new Date())
                .setCheckRevocation(withOcsp)
                .findChains();
        if (MLog.debugEnabled){
            MLog.debug(MLog.tagOf(this), "Chains built for "+cert+" by our builder:\n"+chains);
        }
        // Only the first chain is used, so findChains must return at least one chain or get(0)
        // throws.
        return ((CertificateChain)chains.get(0)).getCertificates();
    }

    @Override
    public long computeChainValidity(X509CertificateHolder[] chain, long from, boolean crl, boolean checkRoot) {
        // from is epoch milliseconds and becomes the validation date.
        return new ChainValidator(chain)
                .setRepository(repository)
                .setCheckCrl(crl)
                .setCheckRoot(checkRoot)
                .setCertificateStore(SmimeLibrary.getCertificateStore())
                .setDate(new Date(from))
                .computeValidity();
    }

    @Override
    public long computeCertValidity(X509CertificateHolder cert, long from, boolean crl, boolean checkRoot) {
        // The crl flag serves twice: as the revocation switch while building and as the CRL switch
        // while validating.
        X509CertificateHolder[] chain = buildChains(cert, null, crl);
        long retVal = computeChainValidity(chain, from, crl, checkRoot);
        return retVal;
    }

    @Override
    public void storeIssuer(X509CertificateHolder child, boolean crl) throws RequestException {
        X509CertificateHolder[] chain = buildChains(child, null, crl);
        if (chain.length < 2)
            throw new RequestException(SmimeLibrary.getMessage(178));
        // The entry after the first is saved as child's issuer; a one-entry chain has no such
        // entry, hence the length check above.
        X509CertificateHolder issuer = chain[1];
        repository.saveIssuer(child, issuer);
    }

    protected CertificateProvider[] getProviders () throws RequestException {
        // Fetched once and reused; if the fetch throws, the field stays null and the next call
        // tries again.
        if (providers == null) {
            providers = SmimeLibrary.getCertificateProviders();
        }
        return providers;
    }

    @Override
    public CertificateProvider findProvider (X509CertificateHolder c) throws RequestException {
        CertificateProvider[] providers = getProviders();
        String issuerId = CertificateUtils.extractValue(c.getIssuer().getRDNs(
                org.bouncycastle.asn1.x500.style.BCStyle.CN));
        for (int i = 0; i < providers.length; i++) {
            // Matches the issuer's CN value against each provider id; no match returns null.
            if (providers[i].getId().equals(issuerId))
                return providers[i];
        }
        return null;
    }
}
