/*
 * Loads one License lazily through the subclass's loadLicense and answers LicenseStatus queries
 * from that cached copy; every query calls getCachedLicense, so the first one triggers loading.
 */
package pl.meldetro.smimelib.license;

import java.util.Calendar;
import java.util.Date;

public abstract class BaseLicense implements LicenseStatus {


    protected License cachedLicense = null;
    private Date checkedDate = null;

    private Object lock = new Object();
    private Date cachedDate = null;

    public License getCachedLicense()
    {
        synchronized (lock)
        {
            if (cachedLicense == null)
            {
                // A null result is not stored, so loading is retried on the next call.
                cachedLicense = this.loadLicense();
            }
            return cachedLicense;
        }
    }

    @Override
    public boolean isValid()
    {
        License license = getCachedLicense();
        // A start at 23:59 and an expiry two minutes later pass, because they truncate to
        // consecutive midnights; both on one day fail.
        return license != null && license.isValid() && license.getExpirationDate() != null && license.getStartDate() != null
                && truncateToDay(license.getExpirationDate()).getTime() > truncateToDay(license.getStartDate()).getTime();
    }

    /**
     * Midnight in the device's default time zone.
     */
    public static Date truncateToDay(Date d) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public boolean hasAccess() {
        boolean hasAccess = isValid();
        License license = getCachedLicense();
        // Grants access to any loaded license with an expiration date, even one that fails
        // isValid.
        if (! hasAccess)
            hasAccess = license != null && license.getExpirationDate() != null;
        return hasAccess;
    }

    @Override
    public Date getExpirationDate() {
        License license = getCachedLicense();
        return license != null ? license.getExpirationDate() : null;
    }

    @Override
    public long getDaysRemaining() {
        License license = getCachedLicense();
        long daysRemaining = -1;
        if (license != null && license.getExpirationDate() != null && license.getStartDate() != null) {
            // Counts whole 24-hour blocks from start to expiration: 36 hours gives 1, while a
            // negative span or a missing date leaves -1.
            long msRemaining =
                    license.getExpirationDate().getTime() - license.getStartDate().getTime();
            if (msRemaining >= 0) daysRemaining = msRemaining / (1000 * 60 * 60 * 24);
        }
        return daysRemaining;
    }

    protected abstract License loadLicense();

}
