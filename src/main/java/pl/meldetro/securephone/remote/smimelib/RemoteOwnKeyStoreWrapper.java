/*
 * Finds the user's key in the key store service and returns it as a RemoteKeySlotWrapper. findKey
 * turns any KeySlotStrategy into a FilterInfo the service understands: a strategy that already
 * carries one is passed through, while any other is tried against the certificates
 * RemoteCertStoreWrapper lists, the first accepted one being sent as a GivenCertificateFilterInfo.
 * The service then picks the slot; null comes back when nothing matches.
 */
package pl.meldetro.securephone.remote.smimelib;

import org.bouncycastle.cert.X509CertificateHolder;

import java.io.IOException;

import pl.meldetro.securephone.remote.client.RemoteKeySlot;
import pl.meldetro.securephone.remote.client.RemoteOwnKeyStore;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.securephone.remote.filter.GivenCertificateFilterInfo;
import pl.meldetro.smimelib.crypto.cert.KeySlotStrategy;
import pl.meldetro.smimelib.crypto.keystore.KeyEntry;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreAccess;

/**
 * The user's own keys, held in the key store service's slots.
 */
public class RemoteOwnKeyStoreWrapper extends RemoteCertStoreWrapper implements KeyStoreAccess {
    private final RemoteOwnKeyStore store;

    public RemoteOwnKeyStoreWrapper(RemoteOwnKeyStore store) {
        super(store);
        this.store = store;
    }

    /**
     * A FilterInfoKeySlotSelectionStrategy is sent as its filter; any other strategy picks the
     * slot by the first of the slots' certificates it accepts.
     */
    @Override
    public KeyEntry findKey(KeySlotStrategy strategy) {
        try {
            FilterInfo filterInfo = null;
            if (strategy instanceof FilterInfoKeySlotSelectionStrategy) {
                filterInfo = ((FilterInfoKeySlotSelectionStrategy) strategy).getFilterInfo();
            } else {
                for (X509CertificateHolder certificate : getCertificates()) {
                    // Only matches(certificate) is asked, so a strategy that decides by slot name,
                    // such as CertificateAlias whose matches always returns false, finds no key on
                    // this path.
                    if (strategy.matches(certificate)) {
                        filterInfo = new GivenCertificateFilterInfo(certificate.getEncoded());
                        break;
                    }
                }
                // No certificate was accepted, so the service is not asked at all.
                if (filterInfo == null) {
                    return null;
                }
            }
            RemoteKeySlot slot = store.getKeySlot(filterInfo);
            // The service can still find no slot for the filter.
            return slot != null ? new RemoteKeySlotWrapper(slot) : null;
        } catch (SecurePhoneException e) {
            RemoteSmimelibUtils.rethrowAsIllegalState(e);
            return null;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
