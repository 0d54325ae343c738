/*
 * Serves the key store service's top-level remote interface. It hands out the certificate stores,
 * the own key store and the certificate helpers, answers license and login queries, and keeps one
 * PIN per client for unlocking software slots. The two file-backed stores are built on first
 * request under the service's files directory and then reused. The platform root store is built
 * once and shared by the whole process. Per-client state is keyed by the binder calling uid, and
 * certificate downloads run on the service's executor and answer through a callback.
 */
package pl.meldetro.securephone.remote.service;

import android.os.Binder;
import android.os.RemoteException;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cert.X509CertificateHolder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.AppLog;
import android.os.RemoteException;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.lockscreen.LockscreenManager;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IByteArrayResultCallback;
import pl.meldetro.securephone.remote.ILicenseListener;
import pl.meldetro.securephone.remote.IRemoteCertHelpers;
import pl.meldetro.securephone.remote.IRemoteCertStore;
import pl.meldetro.securephone.remote.IRemoteOwnKeyStore;
import pl.meldetro.securephone.remote.LicenseInfo;
import pl.meldetro.securephone.remote.RemoteEndpoint;
import pl.meldetro.securephone.remote.client.AuthCallback;
import pl.meldetro.securephone.remote.contacts.IRemoteIdentitiesManager;
import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.smimelib.crypto.exception.KeySlotException;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;

/**
 * The key store service's endpoint. Its stores are made on first use, as the service's context is
 * only attached after the endpoint is created.
 */
public class SecurePhoneEndpoint extends RemoteEndpoint {
    /**
     * Static, unlike the two file stores: the platform's roots are the same for every endpoint, so
     * one instance serves the whole process.
     */
    private static CertStoreEndpoint systemRootCertStore;

    private final SecurePhoneService service;
    /**
     * Null until first requested; only the synchronized accessors below assign them.
     */
    private CertStoreEndpoint othersCertStore, rootCertStore;
    /** Each bound client's PIN, by the client's uid. */
    private final Map<Integer, String> clientPins = Collections.synchronizedMap(new HashMap<Integer, String>());

    public SecurePhoneEndpoint(SecurePhoneService service) {
        this.service = service;
    }

    /**
     * Synchronized on the endpoint so that concurrent binder calls build one store rather than two
     * over the same file.
     */
    synchronized CertStoreEndpoint othersCertStore() {
        if (othersCertStore == null) {
            othersCertStore = new CertStoreEndpoint(new File(service.getFilesDir(), "OthersCertStore"));
        }
        return othersCertStore;
    }

    /**
     * Same pattern as othersCertStore, over its own file.
     */
    synchronized CertStoreEndpoint rootCertStore() {
        if (rootCertStore == null) {
            rootCertStore = new CertStoreEndpoint(new File(service.getFilesDir(), "RootCertStore"));
        }
        return rootCertStore;
    }

    /**
     * The roots the platform trusts; loaded once a process, by StartupTask.
     */
    static synchronized CertStoreEndpoint systemRootCertStore() throws Exception {
        // Initializing the factory with a null KeyStore makes the default trust manager use the
        // platform's installed trust anchors. Their accepted issuers become the roots, re-encoded
        // as BouncyCastle holders.
        if (systemRootCertStore == null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            List<X509CertificateHolder> roots = new ArrayList<X509CertificateHolder>();
            for (TrustManager manager : factory.getTrustManagers()) {
                // Only X509 trust managers list issuers; a trust manager of any other kind adds
                // nothing.
                if (manager instanceof X509TrustManager) {
                    for (X509Certificate root : ((X509TrustManager) manager).getAcceptedIssuers()) {
                        roots.add(new X509CertificateHolder(root.getEncoded()));
                    }
                }
            }
            // Assigned only after the whole list is built, so a failure partway through leaves the
            // field null and the next call tries again.
            systemRootCertStore = new CertStoreEndpoint(roots);
        }
        return systemRootCertStore;
    }

    @Override
    public IRemoteCertStore getOthersCertStore() {
        return othersCertStore();
    }

    @Override
    public IRemoteCertStore getRootCertStore() {
        return rootCertStore();
    }

    @Override
    public IRemoteCertStore getSystemRootCertStore() {
        try {
            return systemRootCertStore();
        } catch (Exception e) {
            // The overridden method declares no checked exception, so a load failure is rethrown
            // unchecked to the binder caller.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IRemoteCertHelpers getCertHelpers() {
        // A new helpers object on each call, over the shared others store.
        return new CertHelpersEndpoint(othersCertStore());
    }

    /**
     * The slots of the key store manager the application's configuration provider holds.
     */
    @Override
    public IRemoteOwnKeyStore getOwnKeyStore() {
        // Each call wraps the manager the configuration provider holds at that moment.
        return new OwnKeyStoreEndpoint(AndroidConfigurationProvider.getInstance().getKeyStoreManager());
    }

    @Override
    public IRemoteIdentitiesManager getIdentitiesManager() {
        throw new UnsupportedOperationException("identities: waits for the key store slots");
    }

    @Override
    public LicenseInfo getLicenseInfo(ClientInfo clientInfo, ExceptionInfo exceptionInfo) {
        return LicenseController.getInstance(service).getLicenseInfo(clientInfo);
    }

    @Override
    public void requestLicense(ILicenseListener listener, ClientInfo clientInfo, ExceptionInfo exceptionInfo) {
        try {
            // Answers at once with the current license info rather than on a later change; the
            // only error reported is a listener that cannot be reached.
            listener.onLicenseInfoChanged(LicenseController.getInstance(service).getLicenseInfo(clientInfo));
        } catch (RemoteException e) {
            exceptionInfo.setError("licence: listener not reached", e);
        }
    }

    /**
     * Opens the named slot with the PIN the calling client set (setClientPin); a wrong one is refused.
     */
    @Override
    public void authorizeSlot(FilterInfo filterInfo, AuthCallback callback, int factoryUsage, ExceptionInfo exceptionInfo) {
        // Lookup errors are already recorded in exceptionInfo by softwareSlot, which is why it
        // sits outside the try.
        SoftwareSlot slot = softwareSlot(filterInfo, exceptionInfo);
        try {
            if (slot != null) {
                // Binder.getCallingUid is read here on the binder thread handling the call, so
                // each client can only use the PIN it set itself; with none set, unlock receives
                // null.
                slot.unlock(clientPins.get(Binder.getCallingUid()));
            }
        } catch (KeySlotException e) {
            exceptionInfo.setError(e.getMessage(), e);
        }
    }

    @Override
    public void lockSlot(FilterInfo filterInfo, ExceptionInfo exceptionInfo) {
        SoftwareSlot slot = softwareSlot(filterInfo, exceptionInfo);
        if (slot != null) {
            slot.lock();
        }
    }

    private SoftwareSlot softwareSlot(FilterInfo filterInfo, ExceptionInfo exceptionInfo) {
        // The cast holds because getOwnKeyStore always returns an OwnKeyStoreEndpoint.
        SlotKeystore keystore = ((OwnKeyStoreEndpoint) getOwnKeyStore()).findKeystore(filterInfo, exceptionInfo);
        if (keystore == null || !(keystore.getSlot() instanceof SoftwareSlot)) {
            exceptionInfo.setError("No software slot " + filterInfo, null);
            return null;
        }
        return (SoftwareSlot) keystore.getSlot();
    }

    /**
     * Forgets the calling client's PIN.
     */
    @Override
    public void clearCachedPin(String slotId, ExceptionInfo exceptionInfo) {
        // Removes the uid's single PIN whatever slotId says, since PINs are kept per client, not
        // per slot.
        clientPins.remove(Binder.getCallingUid());
    }

    /**
     * Asks the issuer for the address's certificate (GET issuerUri?email=...) on the service's
     * executor; the callback gets the certificate, or null if the issuer has none or fails.
     */
    @Override
    public void downloadCertificateForEmail(final String issuerUri, final String emailAddress, final IByteArrayResultCallback callback, ExceptionInfo exceptionInfo) {
        // The request runs on the service's executor and the method returns before it ends, so
        // exceptionInfo never carries download errors.
        service.executor.submit(new Runnable() {
            @Override
            public void run() {
                byte[] certificate = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(issuerUri + (issuerUri.contains("?") ? "&" : "?")
                            + "email=" + URLEncoder.encode(emailAddress, "UTF-8")).openConnection();
                    try {
                        // Any status other than 200 leaves certificate null, and the body is
                        // passed on as raw bytes without parsing.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            certificate = IOUtils.toByteArray(connection.getInputStream());
                        }
                    } finally {
                        // In finally, so the connection is released whether reading succeeded or
                        // threw.
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    AppLog.error(AppLog.tag(this), "Certificate download failed for " + emailAddress, e);
                }
                try {
                    // Reached after both a successful and a failed download; the client gets null
                    // when nothing was fetched.
                    callback.onResult(certificate);
                } catch (RemoteException e) {
                    AppLog.error(AppLog.tag(this), "Client gone before the certificate download ended", e);
                }
            }
        });
    }

    /**
     * @return true while the key store side's lock screen is unlocked
     */
    @Override
    public boolean isLoggedIn() {
        return LockscreenManager.getInstance().isUnlocked();
    }

    /**
     * The PIN the calling client's slot authorizations use; other clients don't get it.
     */
    @Override
    public void setClientPin(ClientInfo clientInfo, String pin, ExceptionInfo exceptionInfo) {
        // A later call from the same uid replaces the PIN; clientInfo plays no part in the key.
        clientPins.put(Binder.getCallingUid(), pin);
    }
}
