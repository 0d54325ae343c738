/*
 * Receives license updates through the ILicenseListener binder callback or through direct calls,
 * keeps the latest LicenseInfo and forwards it to registered observers. Until the first update it
 * reports a placeholder built from an empty string, false flags and zero numbers.
 */
package pl.meldetro.smimelib.license;

import android.os.RemoteException;

import java.util.Date;
import java.util.Vector;

import pl.meldetro.securephone.inapp.ApplicationType;
import pl.meldetro.securephone.remote.ILicenseListener;
import pl.meldetro.securephone.remote.LicenseInfo;
import pl.meldetro.smimelib.SmimeLibrary;

public class LicenseStateListener extends ILicenseListener.Stub implements LicenseStatus {

    private LicenseInfo licenseInfo = new LicenseInfo("", false, 0l, false, 0l, false);
    /**
     * Vector makes add and remove thread-safe, but observers must not register or unregister from
     * inside onLicenseChanged, because the notify loop iterates this same vector.
     */
    private Vector<LicenseObserver> observers = new Vector<>();

    @Override
    public boolean isValid() {
        return licenseInfo.isValid();
    }

    @Override
    public ApplicationType getApplicationType() {
        return ApplicationType.forApplicationCode(licenseInfo.getLicenseKey());
    }

    @Override
    public Date getExpirationDate() {
        return new Date(licenseInfo.getIssuedAt());
    }

    public void addObserver(LicenseObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(LicenseObserver observer) {
        observers.remove(observer);
    }

    @Override
    public String getApplicationName() {
        return SmimeLibrary.getMessage(165);
    }

    @Override
    public long getDaysRemaining() {
        return licenseInfo.getExpiresAt();
    }

    @Override
    public void onLicenseInfoChanged(LicenseInfo info) throws RemoteException {
        // Each update path replaces the record first, so observers read the new one.
        licenseInfo = info;
        notifyObservers();
    }

    public void updateLicense(LicenseInfo info) {
        licenseInfo = info;
        notifyObservers();
    }

    public void refreshLicense(LicenseInfo info) {
        licenseInfo = info;
        notifyObservers();
    }

    private void notifyObservers() {
        for (LicenseObserver observer : observers)
            observer.onLicenseChanged(licenseInfo);
    }
}
