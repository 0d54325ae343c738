/*
 * Supplies the app's configuration by serving certificate stores and license state from a bound
 * SecurePhone service. initialize first installs mock stores and then connects. On connect, the
 * client is stored and a background thread swaps in remote store wrappers under storesLock.
 * Meanwhile the license is fetched and licenseHolder is registered for updates. On disconnect, the
 * client is cleared and mocks are restored under the same lock, the license drops to unlicensed,
 * and the client rebinds. Key store providers, the license controller and the pin code provider
 * are refused with UnsupportedOperationException.
 */
package pl.meldetro.securephone.android;

import android.app.Application;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.LicenseInfo;
import pl.meldetro.securephone.remote.client.SecurePhoneClient;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.smimelib.RemoteCertHelpersWrapper;
import pl.meldetro.securephone.remote.smimelib.RemoteOthersCertStoreWrapper;
import pl.meldetro.securephone.remote.smimelib.RemoteOwnKeyStoreWrapper;
import pl.meldetro.securephone.remote.smimelib.RemoteRootCertStoreWrapper;
import pl.meldetro.securephone.remote.smimelib.RemoteServersCertStoreWrapper;
import pl.meldetro.securephone.remote.smimelib.mock.MockCertHelpers;
import pl.meldetro.securephone.remote.smimelib.mock.MockOthersCertStore;
import pl.meldetro.securephone.remote.smimelib.mock.MockOwnKeyStore;
import pl.meldetro.securephone.remote.smimelib.mock.MockRootCertStore;
import pl.meldetro.securephone.remote.smimelib.mock.MockServerCertStore;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreProvider;
import pl.meldetro.smimelib.crypto.keystore.PinCodeProvider;
import pl.meldetro.smimelib.license.LicenseStateListener;
import pl.meldetro.smimelib.license.LicenseStatus;

public class RemoteAndroidConfigurationProvider extends AndroidConfigurationProvider {
	/**
	 * Connected client, set in onConnected and set to null in onDisconnected; other threads read
	 * it, so null means no usable service.
	 */
	SecurePhoneClient client;

	public RemoteAndroidConfigurationProvider(Application application) {
		super(application);
	}

	/**
	 * Holds the current license state; getLicenseHandler hands this same object out as the
	 * LicenseStatus.
	 */
	LicenseStateListener licenseHolder = new LicenseStateListener();

	@Override
	protected void initialize(Application application) {
		// The client starts with mock stores; the remote stores are set up
		// once the service gets connected.
		initMockCertStores();
		// Connects after the mocks are in place, so every store field has a value before any
		// remote one arrives.
		connectService(application);
	}

	public void connectService(Application appliaction){
		SecurePhoneClient.create(appliaction, new SecurePhoneClient.Callback() {
			@Override
			public void onConnected(final SecurePhoneClient client) {
				if (MLog.DEBUG) MLog.debug(MLog.tag(RemoteAndroidConfigurationProvider.class), "SecurePhoneService connected");
				// Must be set before startRemoteCertInit, because initRemoteCertStores reads this
				// field and returns without doing anything if it is still null.
				RemoteAndroidConfigurationProvider.this.client = client;
				
				// Runs on its own thread, so the license calls below go ahead without waiting for
				// the remote stores.
				startRemoteCertInit();
				// Update the license state from the service
				try {
					// The same ClientInfo is used for the one-off fetch and for the subscription
					// below.
					ClientInfo ci = new ClientInfo(0);
					LicenseInfo li = client.getLicenseInfo(ci);
					licenseHolder.updateLicense(li);

					// Register the license watcher with the service
					client.requestLicense(licenseHolder, ci);
				} catch (SecurePhoneException e) {
					// A SecurePhoneException from either call leaves the holder in the unlicensed
					// state.
					licenseHolder.updateLicense(unlicensedInfo);
				}
			}

			@Override
			public void onDisconnected(SecurePhoneClient client) {
				if (MLog.DEBUG) MLog.debug(MLog.tag(RemoteAndroidConfigurationProvider.class), "SecurePhoneService disconnected");
				// Taking storesLock keeps this from interleaving with a running
				// initRemoteCertStores. A remote init that starts later sees a null client and
				// keeps the mocks.
				synchronized (storesLock) {
					RemoteAndroidConfigurationProvider.this.client = null;
					initMockCertStores();
				}
				// When service gets disconnected the license state is reset to "unlicensed"
				licenseHolder.refreshLicense(unlicensedInfo);
				// Bind to the service again
				client.bind();
			}
		});
	}

	/**
	 * Shared fixed state used both when the license calls fail and after a disconnect.
	 */
	final static LicenseInfo unlicensedInfo = new LicenseInfo("ASMF", false, 0L, false, 0L, false);
	
	// -------------------------------------------------------------------------
	// Real data
	// -------------------------------------------------------------------------
	public void startRemoteCertInit() {
		// The store fetch runs off the callback thread and holds storesLock for the whole swap.
		Thread t = new Thread("AndoridConfigurationProvider remote factories initialization") {
			@Override
			public void run() {
				synchronized (storesLock) {
					try {
						initRemoteCertStores();
					} catch (SecurePhoneException e) {
						if (MLog.ERROR) MLog.error(MLog.tag(RemoteAndroidConfigurationProvider.class), "Failed to initialize remote cert stores", e);
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Does nothing when the client has already been cleared by a disconnect.
	 */
	final void initRemoteCertStores() throws SecurePhoneException {
		// Reads the field once, so all five stores come from the same client.
		final SecurePhoneClient c = client;
		if (c == null) {
			return;
		}
		certHelpers = new RemoteCertHelpersWrapper(c.getCertHelpers());
		ownKeyStore = new RemoteOwnKeyStoreWrapper(c.getOwnKeyStore());
		othersCertStore = new RemoteOthersCertStoreWrapper(c.getOthersCertStore());
		rootCertStore = new RemoteRootCertStoreWrapper(c.getRootCertStore());
		// The servers store wraps the service's system root store.
		serversCertStore = new RemoteServersCertStoreWrapper(c.getSystemRootCertStore());
	}

	final void initMockCertStores() {
		certHelpers = new MockCertHelpers();
		ownKeyStore = new MockOwnKeyStore();
		othersCertStore = new MockOthersCertStore();
		rootCertStore = new MockRootCertStore();
		serversCertStore = new MockServerCertStore();
	}

	// -------------------------------------------------------------------------
	// Some helper methods
	// -------------------------------------------------------------------------
	public SecurePhoneClient getClient() {
		return client;
	}

	public boolean isClientConnected() {
		// A null client gives false; otherwise the client's own connection flag decides.
		return client != null && client.isConnected();
	}

	@Override
	public KeyStoreProvider[] getKeyStoreProviders() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRemoteClient() {
		// Marks this provider as the remote-client variant.
		return true;
	}

	@Override
	public LicenseStatus getLicenseHandler() {
		return licenseHolder;
	}

	@Override
	public LicenseController getLicenseController() {
		throw new UnsupportedOperationException(
				"It appears that the getLicenseController() method was called within client application. "
						+ "This is wrong and should never ever happen again. "
						+ "This method is available only in SecurePhone application.");
	}

	@Override
	public PinCodeProvider getPinCodeProvider() {
		throw new UnsupportedOperationException(
				"Client does not need pin code provider, all autorization is handled within service!");
	}
}
