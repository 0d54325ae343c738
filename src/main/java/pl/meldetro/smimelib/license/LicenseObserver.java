package pl.meldetro.smimelib.license;

import pl.meldetro.securephone.remote.LicenseInfo;

/**
 * Told when the licence state changes.
 */
public interface LicenseObserver {

    void onLicenseChanged(LicenseInfo info);
}
