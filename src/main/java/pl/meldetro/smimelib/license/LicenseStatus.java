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

}
