package pl.meldetro.securephone.remote.service;

import pl.meldetro.securephone.android.AppLog;

/**
 * Loads the key store service's stores off the main thread when the service starts, so the first
 * client call does not wait for them.
 */
class StartupTask implements Runnable {
    private final SecurePhoneService service;

    StartupTask(SecurePhoneService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            SecurePhoneEndpoint.othersCertStore(service).getCertificates();
            SecurePhoneEndpoint.rootCertStore(service).getCertificates();
            SecurePhoneEndpoint.systemRootCertStore();
        } catch (Exception e) {
            AppLog.error(AppLog.tag(this), "Failed to load the certificate stores", e);
        }
    }
}
