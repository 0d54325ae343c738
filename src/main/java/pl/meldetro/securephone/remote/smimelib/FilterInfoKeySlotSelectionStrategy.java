package pl.meldetro.securephone.remote.smimelib;

import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.smimelib.crypto.cert.CertificateQuery;

/**
 * Chooses the key slot whose certificate a filter asks for. The remote key store sends the filter
 * itself to the key store service.
 */
public class FilterInfoKeySlotSelectionStrategy implements CertificateQuery {
    private final FilterInfo filterInfo;

    public FilterInfoKeySlotSelectionStrategy(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    @Override
    public boolean matches(X509CertificateHolder slotCertificate) {
        return filterInfo.matches(slotCertificate);
    }
}
