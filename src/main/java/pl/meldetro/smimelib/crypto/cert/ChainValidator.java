package pl.meldetro.smimelib.crypto.cert;

import java.util.Date;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.contrib.bc.selector.CertificateSelector;
import pl.meldetro.securephone.android.crypto.ocsp.OcspStatusChecker;
import pl.meldetro.smimelib.crypto.CertificateStore;
import pl.meldetro.smimelib.crypto.certbase.CertificateRepository;

/**
 * Computes the Rules status bits of a chain (leaf first) at a date: validity dates of each
 * certificate, each signature against the next certificate, and, when asked, that the last one is
 * in the trusted store; with the revocation check on, each certificate's issuer is asked (OCSP)
 * whether it revoked it. Issuers that verify are remembered in the repository.
 */
public class ChainValidator {
    private final X509CertificateHolder[] chain;
    private CertificateRepository repository;
    private CertificateStore certificateStore;
    private boolean checkCrl;
    private boolean checkRoot = true;
    private Date date = new Date();

    public ChainValidator(X509CertificateHolder[] chain) {
        this.chain = chain;
    }

    public ChainValidator setRepository(CertificateRepository repository) {
        this.repository = repository;
        return this;
    }

    public ChainValidator setCheckCrl(boolean checkCrl) {
        this.checkCrl = checkCrl;
        return this;
    }

    public ChainValidator setCheckRoot(boolean checkRoot) {
        this.checkRoot = checkRoot;
        return this;
    }

    public ChainValidator setCertificateStore(CertificateStore certificateStore) {
        this.certificateStore = certificateStore;
        return this;
    }

    public ChainValidator setDate(Date date) {
        this.date = date;
        return this;
    }

    public long computeValidity() {
        if (chain == null || chain.length == 0) {
            return Rules.NO_CHAIN;
        }
        long status = 0L;
        for (int i = 0; i < chain.length; i++) {
            if (!chain[i].isValidOn(date)) {
                status |= Rules.NOT_VALID_NOW;
            }
            if (i + 1 < chain.length) {
                if (ChainFinder.issued(chain[i + 1], chain[i])) {
                    if (repository != null) {
                        repository.saveIssuer(chain[i], chain[i + 1]);
                    }
                    if (checkCrl && OcspStatusChecker.isRevoked(chain[i], chain[i + 1])) {
                        status |= Rules.REVOKED;
                    }
                } else {
                    status |= Rules.NOT_TRUSTED;
                }
            }
        }
        X509CertificateHolder root = chain[chain.length - 1];
        if (!CertificateUtils.isSelfSigned(root) || !ChainFinder.issued(root, root)) {
            status |= Rules.NOT_TRUSTED;
        } else if (checkRoot && (certificateStore == null
                || certificateStore.findCertificates(new CertificateSelector(root)).isEmpty())) {
            status |= Rules.NOT_TRUSTED;
        }
        return status;
    }
}
