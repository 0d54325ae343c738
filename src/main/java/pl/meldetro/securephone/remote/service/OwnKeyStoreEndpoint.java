/*
 * Exposes the key store manager's slots and their certificates to remote clients. Listing and
 * choosing certificates reuse CertStoreEndpoint's static select and choose over the manager's
 * certificates. Slot lookup walks the keystores and hands back a new KeySlotEndpoint for the first
 * match. Clearing, auto-lock and locking act only on software slots and pass over other slot kinds
 * without error. Listing, choosing and lookup report failures through ExceptionInfo with a null
 * result.
 */
package pl.meldetro.securephone.remote.service;

import org.bouncycastle.cert.X509CertificateHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.meldetro.securephone.remote.ChosenCertificatesInfo;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteKeySlot;
import pl.meldetro.securephone.remote.IRemoteOwnKeyStore;
import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.securephone.remote.filter.SlotAndFactoryNameFilterInfo;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreManager;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;

/**
 * The user's own keys: the slots of the key store manager, each with its certificate.
 */
class OwnKeyStoreEndpoint extends IRemoteOwnKeyStore.Stub {
    /**
     * Queried on every call, so the endpoint always works on the manager's current certificates
     * and keystores.
     */
    private final KeyStoreManager manager;

    OwnKeyStoreEndpoint(KeyStoreManager manager) {
        this.manager = manager;
    }

    @Override
    public List listCertificates(FilterInfo filterInfo, ExceptionInfo exceptionInfo) {
        try {
            List<byte[]> result = new ArrayList<byte[]>();
            // Each selected certificate is sent in its encoded form, in the order select returns
            // them.
            for (X509CertificateHolder certificate : CertStoreEndpoint.select(Arrays.asList(manager.getCertificates()), filterInfo)) {
                result.add(certificate.getEncoded());
            }
            return result;
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags, ExceptionInfo exceptionInfo) {
        try {
            // The flags and the client's earlier choices go to CertStoreEndpoint.choose unchanged,
            // and its encoded result is returned as is.
            return CertStoreEndpoint.choose(Arrays.asList(manager.getCertificates()), filterInfo, chosenCertificatesInfo, flags);
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the slot the filter names (by slot and factory name), or the first whose
     *         certificate it matches; null if none
     */
    @Override
    public IRemoteKeySlot getKeySlot(FilterInfo filterInfo, ExceptionInfo exceptionInfo) {
        // A new KeySlotEndpoint is made on every call, so two calls for the same slot give
        // distinct binder objects over one keystore.
        SlotKeystore keystore = findKeystore(filterInfo, exceptionInfo);
        return keystore != null ? new KeySlotEndpoint(keystore) : null;
    }

    /**
     * Package-private so SecurePhoneEndpoint can reach the keystore itself rather than its remote
     * wrapper. The first keystore that matches wins, in the manager's order. On an exception the
     * search stops, the error is recorded, and null is returned just as when nothing matches.
     */
    SlotKeystore findKeystore(FilterInfo filterInfo, ExceptionInfo exceptionInfo) {
        try {
            for (SlotKeystore keystore : manager.getKeystores()) {
                // A slot-and-factory-name filter matches by names alone and never reads the
                // certificate, so it can find a slot that has none.
                if (filterInfo instanceof SlotAndFactoryNameFilterInfo) {
                    SlotAndFactoryNameFilterInfo names = (SlotAndFactoryNameFilterInfo) filterInfo;
                    if (keystore.getSlot().getName().equals(names.getSlotName())
                            && KeySlotEndpoint.factoryName(keystore).equals(names.getFactoryName())) {
                        return keystore;
                    }
                } else {
                    // Slots whose getInitializationState is null are skipped, since a certificate
                    // filter has nothing to match. A null filterInfo fails with
                    // NullPointerException on the first slot that has a certificate, and the catch
                    // reports it.
                    X509CertificateHolder certificate = keystore.getInitializationState();
                    if (certificate != null && filterInfo.matches(certificate)) {
                        return keystore;
                    }
                }
            }
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Wipes the key store: every software slot loses its key and certificate.
     */
    @Override
    public void clear(ExceptionInfo exceptionInfo) {
        // Nothing is caught here, so an exception from one slot stops the loop and goes to the
        // caller; slots already cleared stay cleared.
        for (SlotKeystore keystore : manager.getKeystores()) {
            if (keystore.getSlot() instanceof SoftwareSlot) {
                ((SoftwareSlot) keystore.getSlot()).setKey(null, null);
            }
        }
    }

    /**
     * On: each software slot locks itself again after every use of its key.
     */
    @Override
    public void setAutoLock(boolean state, ExceptionInfo exceptionInfo) {
        for (SlotKeystore keystore : manager.getKeystores()) {
            // Slots of other kinds keep whatever locking behavior they have.
            if (keystore.getSlot() instanceof SoftwareSlot) {
                ((SoftwareSlot) keystore.getSlot()).setAutoLock(state);
            }
        }
    }

    /**
     * Locks every software slot: each needs its password again.
     */
    @Override
    public void lock(ExceptionInfo exceptionInfo) {
        for (SlotKeystore keystore : manager.getKeystores()) {
            if (keystore.getSlot() instanceof SoftwareSlot) {
                ((SoftwareSlot) keystore.getSlot()).lock();
            }
        }
    }
}
