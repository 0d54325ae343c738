package pl.meldetro.securephone.remote.smimelib;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Selector;

import pl.meldetro.securephone.remote.filter.FilterInfo;

/**
 * Selects the certificates a filter asks for. The remote stores send the filter itself to the key
 * store service.
 */
public class FilterInfoSelector implements Selector {
    private final FilterInfo filterInfo;

    public FilterInfoSelector(FilterInfo filterInfo) {
        this.filterInfo = filterInfo;
    }

    public FilterInfo getFilterInfo() {
        return filterInfo;
    }

    @Override
    public boolean match(Object obj) {
        return obj instanceof X509CertificateHolder && filterInfo.matches((X509CertificateHolder) obj);
    }

    @Override
    public Object clone() {
        return new FilterInfoSelector(filterInfo);
    }
}
