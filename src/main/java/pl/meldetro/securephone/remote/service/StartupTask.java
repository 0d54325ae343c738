package pl.meldetro.securephone.remote.service;

import pl.meldetro.securephone.android.AppLog;

/**
 * Loads what the key store service needs off the main thread when the service starts, so the
 * first client call does not wait for it.
 */
class StartupTask implements Runnable {
    private final SecurePhoneService service;

    StartupTask(SecurePhoneService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            SecurePhoneEndpoint.systemRootCertStore();
        } catch (Exception e) {
            AppLog.error(AppLog.tag(this), "Failed to load the system root certificates", e);
        }
    }
}
