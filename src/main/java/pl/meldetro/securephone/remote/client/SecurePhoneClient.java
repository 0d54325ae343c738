/*
 * Binds to a service found by intent action, keeps the binder as an ISecurePhoneService, and
 * offers blocking wrappers over its calls. The constructor builds the ServiceConnection and binds
 * at once. The connection fills or clears the shared service field and reports to Callback. Each
 * service call is preceded by checkConnected, so calls made before the binder arrives throw
 * ClientNotConnectedException. Calls that take an ExceptionInfo check it with throwIfSet after
 * returning, and a RemoteException is rethrown as SecurePhoneException or IllegalStateException
 * depending on the method.
 */
package pl.meldetro.securephone.remote.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.ILicenseListener;
import pl.meldetro.securephone.remote.ISecurePhoneService;
import pl.meldetro.securephone.remote.LicenseInfo;
import pl.meldetro.securephone.remote.filter.SlotAndFactoryNameFilterInfo;

public class SecurePhoneClient {
    private Context context;
    private ServiceConnection serviceConnection;
    /**
     * Receives connect and disconnect events from the anonymous ServiceConnection built in the
     * constructor.
     */
    Callback callback;
    /**
     * Binder proxy for the remote service: null until onServiceConnected and null again after
     * onServiceDisconnected. isConnected is only a null test on it.
     */
    ISecurePhoneService service;
    /**
     * Set by bind(). onServiceConnected reports to the callback only while it is true.
     */
    boolean bindRequested = false;

    public SecurePhoneClient(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iservice) {
                // asInterface wraps the raw binder in the generated proxy, so later calls on
                // service go through IPC and may throw RemoteException.
                service = ISecurePhoneService.Stub.asInterface(iservice);
                if (bindRequested) {
                    SecurePhoneClient.this.callback.onConnected(SecurePhoneClient.this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Cleared before the callback so that client calls made from onDisconnected fail
                // at checkConnected rather than reaching the lost binder.
                service = null;
                SecurePhoneClient.this.callback.onDisconnected(SecurePhoneClient.this);
            }
        };
        // Binding starts inside the constructor, so serviceConnection must already exist at this
        // point. The boolean result is dropped here, and a failed bind is only logged.
        bind();
    }

    /**
     * Behaves exactly like the constructor, including the immediate bind.
     */
    public static SecurePhoneClient create(Context context, Callback callback) {
        return new SecurePhoneClient(context, callback);
    }

    /**
     * The returned boolean only says whether the system accepted the bind request. The service
     * itself arrives later through onServiceConnected.
     */
    public boolean bind() {
        bindRequested = true;
        // Locking the connection object keeps two bind calls from resolving and binding at the
        // same time.
        synchronized (serviceConnection) {
            boolean success = false;
            // BIND_AUTO_CREATE starts the service if it is not running. BIND_IMPORTANT exists from
            // API 14 and raises the service's importance to match the client's.
            int flags = Context.BIND_AUTO_CREATE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                flags |= Context.BIND_IMPORTANT;
            }
            try {
                Intent intent = new Intent("pl.meldetro.securephone.remote.service.SecurePhoneService");
                // The action is resolved to a concrete package and class because bindService
                // rejects implicit intents from Android 5.0 on. If nothing matches, resolveService
                // returns null, the dereference throws, and the general catch below turns that
                // into false.
                ServiceInfo serviceInfo = context.getPackageManager().resolveService(intent, PackageManager.GET_INTENT_FILTERS).serviceInfo;
                ComponentName componentName = new ComponentName(serviceInfo.applicationInfo.packageName, serviceInfo.name);
                intent.setComponent(componentName);
                // Binding is asynchronous, so true means only that the request was accepted.
                success = context.bindService(intent, serviceConnection, flags);
            } catch (IllegalArgumentException iae) {
                success = false;
                iae.printStackTrace();
            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }
            if (success) {
                MLog.info(MLog.tag(this), "Binding to SecurePhoneService successful");
            } else {
                MLog.warn(MLog.tag(this), "Binding to SecurePhoneService failed!");
            }

            return success;
        }
    }

    /**
     * Reflects only whether a binder is held, so a bind request still in flight reads false.
     */
    public boolean isConnected() {
        return (service != null);
    }

    public RemoteOwnKeyStore getOwnKeyStore() throws SecurePhoneException {
        try {
            // The check sits inside the try, but its exception is unchecked, so it is not caught
            // here and reaches the caller as ClientNotConnectedException.
            checkConnected();
            // Each call fetches a new remote binder and wraps it in a delegate and then a facade.
            // Nothing is cached, so every call returns a fresh wrapper.
            RemoteOwnKeyStoreDelegate delegate = new RemoteOwnKeyStoreDelegate(service.getOwnKeyStore());
            RemoteOwnKeyStore keyStore = new RemoteOwnKeyStore(delegate);
            return keyStore;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    public RemoteOthersCertStore getOthersCertStore() throws SecurePhoneException {
        try {
            checkConnected();
            RemoteOthersCertStoreDelegate delegate = new RemoteOthersCertStoreDelegate(service.getOthersCertStore());
            RemoteOthersCertStore certStore = new RemoteOthersCertStore(delegate);
            return certStore;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    public RemoteRootCertStore getRootCertStore() throws SecurePhoneException {
        try {
            checkConnected();
            RemoteRootCertStoreDelegate delegate = new RemoteRootCertStoreDelegate(service.getRootCertStore());
            RemoteRootCertStore certStore = new RemoteRootCertStore(delegate);
            return certStore;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    public RemoteRootCertStore getSystemRootCertStore() throws SecurePhoneException {
        try {
            checkConnected();
            // Same wrapping as getRootCertStore, but over the service's system root store.
            RemoteRootCertStoreDelegate delegate = new RemoteRootCertStoreDelegate(service.getSystemRootCertStore());
            RemoteRootCertStore certStore = new RemoteRootCertStore(delegate);
            return certStore;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    public RemoteCertHelpers getCertHelpers() throws SecurePhoneException {
        try {
            checkConnected();
            // Unlike the stores, the helpers binder is wrapped directly, with no delegate layer.
            return new RemoteCertHelpers(service.getCertHelpers());
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    public RemoteIdentitiesManager getIdentitiesManager() throws SecurePhoneException {
        try {
            checkConnected();
            RemoteIdentitiesManagerDelegate delegate = new RemoteIdentitiesManagerDelegate(service.getIdentitiesManager());
            return new RemoteIdentitiesManager(delegate);
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    /**
     * Gets license information for a registered client.
     *
     * @param clientInfo information about client
     * @return license information
     * @throws SecurePhoneException if other error occurred, typically RemoteException
     */
    public LicenseInfo getLicenseInfo(ClientInfo clientInfo) throws SecurePhoneException {
        try {
            checkConnected();
            // ExceptionInfo is an out-parameter the service call can fill. throwIfSet after the
            // call turns that into an exception on this side, while transport failures still
            // arrive as RemoteException.
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            LicenseInfo licenseInfo = service.getLicenseInfo(clientInfo, exceptionInfo);
            exceptionInfo.throwIfSet();
            return licenseInfo;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    /**
     * Requests a license for a registered client.
     *
     * @param listener callback receiving the result
     * @param clientInfo information about client
     * @throws SecurePhoneException if other error occurred, typically RemoteException
     */
    public void requestLicense(ILicenseListener listener, ClientInfo clientInfo) throws SecurePhoneException {
        try {
            checkConnected();
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            // The method returns nothing; any license result has to come through the listener.
            service.requestLicense(listener, clientInfo, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    public void authorizeSlot(RemoteKeySlot selectedSlot, int factoryUsage) throws SecurePhoneException {
        // Passes a null AuthCallback to the service.
        authorizeSlotWithCallback(selectedSlot, null, factoryUsage);
    }

    public void authorizeSlotWithCallback(RemoteKeySlot selectedSlot, AuthCallback authCallback, int factoryUsage) throws SecurePhoneException {
        // Here the check is outside the try. The behaviour is the same as in the getters, because
        // only RemoteException is caught.
        checkConnected();
        try {
            // Only the slot name and factory name of the RemoteKeySlot are sent, packed into a
            // filter object.
            final SlotAndFactoryNameFilterInfo slotAndFactoryNameFilterInfo = new SlotAndFactoryNameFilterInfo(selectedSlot.getSlotName(), selectedSlot.getFactoryName() );
            final ExceptionInfo exceptionInfo = new ExceptionInfo();
            service.authorizeSlot(slotAndFactoryNameFilterInfo, authCallback, factoryUsage, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            // Unlike the getters, a RemoteException here becomes an unchecked
            // IllegalStateException, so callers catching SecurePhoneException will not see it.
            throw new IllegalStateException(e);
        }
    }

    public void lockSlot(RemoteKeySlot remoteKeySlot) throws SecurePhoneException {
        checkConnected();
        try {
            final SlotAndFactoryNameFilterInfo slotAndFactoryNameFilterInfo = new SlotAndFactoryNameFilterInfo(remoteKeySlot.getSlotName(), remoteKeySlot.getFactoryName() );
            final ExceptionInfo exceptionInfo = new ExceptionInfo();
            service.lockSlot(slotAndFactoryNameFilterInfo, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Downloads a certificate for a given email address from the issuer.
     * Blocks until the service reports the result.
     *
     * @param issuerUri URI for the certificate issuer
     * @param emailAddress email address of the identity
     * @return certificate for the given email address
     * @throws SecurePhoneException typically RemoteException
     */
    public byte[] downloadCertificateForEmail(String issuerUri, String emailAddress) throws SecurePhoneException {
        checkConnected();
        try {
            // A fresh lock per call, so concurrent downloads each wait on their own monitor.
            final Object lock = new Object();
            ExceptionInfo e1 = new ExceptionInfo();
            // The callback is given the lock object and carries the certificate back. wait() below
            // returns once that lock is notified.
            DownloadCertificateForEmailCallback callback = new DownloadCertificateForEmailCallback(lock);
            // The lock is held from the call on, so a result that comes at once waits for wait().
            synchronized (lock) {
                service.downloadCertificateForEmail(issuerUri, emailAddress, callback, e1);
                // If the service reported a failure synchronously, throwIfSet leaves the
                // synchronized block before any waiting.
                e1.throwIfSet();
                // wait() releases the monitor so the callback can enter it, and blocks the calling
                // thread until notified. The method therefore must not run on a thread that has to
                // stay responsive.
                lock.wait();
            }
            // Read only after the wait ends; the value is whatever the callback stored.
            return callback.getCertificate();
        } catch (RemoteException e) {
            // Both a RemoteException and an interrupted wait surface as IllegalStateException.
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Tells the service to forget the PIN it cached for the slot.
     *
     * @param slotId name of the slot
     * @throws SecurePhoneException typically RemoteException
     */
    public void clearCachedPin(String slotId) throws SecurePhoneException {
        checkConnected();
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            service.clearCachedPin(slotId, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    /**
     * Returns true if securephone is already logged in
     * @return true if securephone is already logged in
     * @throws SecurePhoneException
     */
    public boolean isLoggedIn() throws SecurePhoneException {
        this.checkConnected();

        try {
            // No ExceptionInfo here: the answer is the boolean itself, and only transport errors
            // are converted.
            return service.isLoggedIn();
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets client's custom pin code.
     *
     * @param clientInfo client identifier
     * @param pin custom pin
     * @throws SecurePhoneException typically RemoteException
     */
    public void setClientPin(ClientInfo clientInfo, String pin) throws SecurePhoneException {
        checkConnected();
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            service.setClientPin(clientInfo, pin, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            // As with the slot calls, a transport error is rethrown unchecked rather than as
            // SecurePhoneException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Guard used before every service call. Because it declares no checked exception,
     * ClientNotConnectedException must be unchecked.
     */
    private void checkConnected() {
        if ( ! isConnected()) {
            throw new ClientNotConnectedException();
        }
    }

    /**
     * Told on the main thread when the service connects and disconnects.
     */
    public interface Callback {
        void onConnected(SecurePhoneClient client);

        void onDisconnected(SecurePhoneClient client);
    }

}
