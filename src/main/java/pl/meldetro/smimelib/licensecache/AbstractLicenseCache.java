/*
 * Loads one CachedLicenseInfo lazily through the subclass's loadInfo under a lock and answers
 * expiry and product questions from it.
 */
package pl.meldetro.smimelib.licensecache;

import java.util.Date;

public abstract class AbstractLicenseCache {

    private Object lock = new Object();
    private Date expiryTime = null;
    private CachedLicenseInfo cachedInfo = null;
    private Date checkTime = null;

    protected CachedLicenseInfo getCachedInfo() {
        synchronized (lock)
        {
            if (cachedInfo == null)
            {
                // A null result is not kept, so loading repeats on each query.
                cachedInfo = this.loadInfo();
            }
            return cachedInfo;
        }
    }

    public boolean isExpired()
    {
        boolean isExpired = false;
        CachedLicenseInfo info = getCachedInfo();
        // Missing or disabled info never counts as expired; enabled info must carry an expiry
        // date, or the comparison below throws.
        if (info != null && info.isEnabled())
        {
            if (new Date().getTime() > info.getExpiryDate().getTime())
            {
                isExpired = true;
            }
        }

        return isExpired;
    }

    /**
     * The licensed product, or null when nothing is cached.
     */
    public String getName() {
        CachedLicenseInfo info = getCachedInfo();
        return info == null ? null : info.getProductId();
    }

    public boolean hasName() {
        // True only when info is loaded and has a product id.
        return getName() != null;
    }

    protected abstract CachedLicenseInfo loadInfo();


    public abstract String getCacheKey();
}
