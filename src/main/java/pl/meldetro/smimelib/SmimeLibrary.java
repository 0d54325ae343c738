/*
 * Static facade over one registered SmimeProvider. setProvider stores it once, and the other
 * static methods forward to provider methods, so code anywhere in the library reaches the logger,
 * certificate and key stores, chain builder and license data without holding a reference.
 * setProvider has to run before any getter, since the getters dereference the provider field
 * directly and throw NullPointerException while it is null. The public flags here are plain
 * mutable statics shared by all callers.
 */
package pl.meldetro.smimelib;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.smimelib.crypto.keys.AppKeyStore;
import pl.meldetro.smimelib.crypto.csr.CertificateProvider;
import pl.meldetro.smimelib.crypto.csr.RequestException;
import pl.meldetro.smimelib.crypto.CertificateChecker;
import pl.meldetro.smimelib.crypto.ChainBuilder;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreAccess;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreManager;
import pl.meldetro.smimelib.crypto.CertificateStore;
import pl.meldetro.smimelib.crypto.SignatureChecker;
import pl.meldetro.smimelib.log.OperationLog;
import pl.meldetro.smimelib.licensecache.AbstractLicenseCache;
import pl.meldetro.smimelib.license.LicenseStatus;
import pl.meldetro.smimelib.network.CertificateRequester;

public final class SmimeLibrary {
    public static final byte[] VERSION_BYTES = {
        (byte)0xd6, (byte)0x16,
        (byte)0x00, (byte)0x00, 
        (byte)0x44, (byte)0x4d, (byte)0x45, (byte)0x75, (byte)0x53, (byte)0x44, (byte)0x53, (byte)0x4d, (byte)0x41,
        (byte)0x76, (byte)0x30, (byte)0x30
    };
    
    /**
     * Holds the same sixteen values as VERSION_BYTES, written as dot-separated uppercase hex.
     */
    public static String VERSION_STRING = "D6.16.00.00.44.4D.45.75.53.44.53.4D.41.76.30.30";
    
    public static boolean logEnabled = true;
    
    public static boolean strictMode = false;
    
    public static boolean testMode = false;
    
    public static boolean debugMode = false;

    /**
     * Registers the provider used by the library.
     * @param p SmimeProvider object
     * @throws UnsupportedOperationException if a different provider object
     * was registered before.
     */
    public static void setProvider(SmimeProvider p) throws UnsupportedOperationException {
        // Registering an equal provider again is accepted, so repeated setup calls do not throw;
        // passing null while none is registered leaves the field null.
        if (provider == null || provider.equals(p)) {
            provider = p;
        } else {
            String err = "Provider already registered. Previous provider was " + provider
                    + ", trying to register " + p;
            // Logs through the provider being rejected, not the registered one; a null p or null
            // logger skips logging, but the exception is thrown either way.
            if (p != null && p.getLogger() != null) {
                p.getLogger().logError(err);
            }
            throw new UnsupportedOperationException(err);
        }
    }

    public static LicenseStatus getLicenseInfo() {
        return provider.getLicenseInfo();
    }

    public static AbstractLicenseCache getSettings() {
        return provider.getSettings();
    }

    public static CertificateProvider[] getCertificateProviders() throws RequestException {
        // Goes through the license controller rather than a direct provider getter;
        // AbstractChainBuilder caches the returned array.
        return provider.getLicenseController().getCertificateProviders();
    }

    public static ChainBuilder getCertificateBuilder() {
        return provider.getCertificateBuilder();
    }

    public static SmimeLogger getLogger() {
        return provider.getLogger();
    }

    public static CertificateChecker getCertificateChecker() {
        return provider.getCertificateChecker();
    }

    public static KeyStoreAccess getKeyStore() {
        return provider.getKeyStore();
    }

    public static CertificateStore getCertificateStore() {
        return provider.getCertificateStore();
    }

    public static SignatureChecker getSignatureChecker() {
        return provider.getSignatureChecker();
    }

    public static CertificateSources getCertificateSource() {
        return provider.getCertificateSource();
    }

    public static KeyStoreManager getKeyStoreManager() {
        return provider.getKeyStoreManager();
    }

    public static CertificateRequester getSmimeConfig() {
        return provider.getSmimeConfig();
    }

    public static String getMessage(int id) {
        // AbstractChainBuilder requests message 178 here when a chain is too short to contain an
        // issuer.
        return provider.getMessage(id);
    }

    public static pl.meldetro.smimelib.crypto.keystore.KeyStoreType[] getKeyStores() {
        return provider.getKeyStores();
    }

    public static OperationLog getSignatureConfig() {
        return provider.getSignatureConfig();
    }

    public static OperationLog getOperationLog() {
        // Returns the same provider object as getSignatureConfig.
        return provider.getSignatureConfig();
    }

    @Deprecated
    public static String getProviderId() {

        return provider.getProviderId();
    }

    public static String getVersionName() {
        return provider.getVersionName();
    }

    public static byte[] getConstant(int id) {
        // Ids are passed to the provider unchanged, so their meaning and range come from the
        // registered implementation.
        return provider.getConstant(id);
    }

    public static AppKeyStore getCertificateRepository() {
        return provider.getCertificateRepository();
    }

    public static void setUserInfo(UserInfoProvider userInfo) {
        // Unlike the getters, this changes provider state; it still needs a registered provider.
        provider.setUserInfo(userInfo);
    }

    public static LicenseController getLicenseController() {
        return  provider.getLicenseController();
    }

    public static boolean isFeatureEnabled() {
        return provider.isFeatureEnabled();
    }
    
    /** PRIVATE **/

    private static SmimeProvider provider;
}
