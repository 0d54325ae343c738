/*
 * Service contract that SmimeLibrary forwards to. One implementation supplies the logger,
 * certificate checking and chain building, key and certificate stores, license data, messages and
 * constants for the whole library. SmimeLibrary.setProvider registers a single instance, and
 * SmimeLibrary's getters call these methods.
 */
package pl.meldetro.smimelib;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.smimelib.crypto.keys.AppKeyStore;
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

public interface SmimeProvider {
    SmimeLogger getLogger();

    CertificateChecker getCertificateChecker();

    ChainBuilder getCertificateBuilder();

    KeyStoreAccess getKeyStore();

    CertificateStore getCertificateStore();

    SignatureChecker getSignatureChecker();

    CertificateSources getCertificateSource();

    KeyStoreManager getKeyStoreManager();

    pl.meldetro.smimelib.crypto.keystore.KeyStoreType[] getKeyStores();

    CertificateRequester getSmimeConfig();

    AbstractLicenseCache getSettings();

    String getMessage(int id);
    
    LicenseStatus getLicenseInfo();
    
    /**
     * SmimeLibrary exposes this both as getSignatureConfig and as getOperationLog.
     */
    OperationLog getSignatureConfig();

    @Deprecated
    String getProviderId();

    String getVersionName();

    byte[] getConstant(int id);

    AppKeyStore getCertificateRepository();

    void setUserInfo(UserInfoProvider userInfo);
    

    /**
     * SmimeLibrary.getCertificateProviders obtains the certificate provider list through this
     * controller.
     */
    public LicenseController getLicenseController();

    public boolean isFeatureEnabled();
}
