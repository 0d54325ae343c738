package pl.meldetro.smimelib.license;

import java.util.Date;

import pl.meldetro.securephone.inapp.ApplicationType;

public interface LicenseStatus {
    ApplicationType getApplicationType();

    String getApplicationName();

    boolean isValid();

    Date getExpirationDate();

    long getDaysRemaining();

    default boolean isLicensed() {
        return isValid();
    }

    default String getName() {
        return getApplicationName();
    }

    /** Whether this version must be updated before it is used; nothing reports that here yet. */
    default boolean isUpdateEnforced() {
        return false;
    }

}
