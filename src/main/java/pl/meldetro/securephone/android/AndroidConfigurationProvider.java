package pl.meldetro.securephone.android;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import android.content.pm.PackageManager;
import android.util.Base64;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.smimelib.CertificateSources;
import pl.meldetro.smimelib.SmimeLogger;
import pl.meldetro.smimelib.SmimeProvider;
import pl.meldetro.smimelib.StringTable;
import pl.meldetro.smimelib.UserInfoProvider;
import pl.meldetro.smimelib.crypto.CertificateChecker;
import pl.meldetro.smimelib.crypto.ChainBuilder;
import pl.meldetro.smimelib.crypto.SignatureChecker;
import pl.meldetro.smimelib.crypto.TrustedCertStore;
import pl.meldetro.smimelib.crypto.keys.AppKeyStore;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreAccess;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreManager;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreProvider;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreType;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;
import pl.meldetro.smimelib.crypto.keystore.PinCodeProvider;
import pl.meldetro.smimelib.license.LicenseStatus;
import pl.meldetro.smimelib.licensecache.AbstractLicenseCache;
import pl.meldetro.smimelib.licensecache.CachedLicenseInfo;
import pl.meldetro.smimelib.log.OperationLog;
import pl.meldetro.smimelib.network.CertificateRequester;
import pl.meldetro.smimelib.network.HttpCertificateRequester;

/**
 * What the S/MIME side needs from the running application: its context, the device identifier,
 * the key stores and the licence. The one instance is made when the application starts and is
 * registered with SmimeLibrary.setProvider; subclasses put the certificate stores in place.
 */
public abstract class AndroidConfigurationProvider implements SmimeProvider {

    /** Held while the stores are being replaced. */
    protected final Object storesLock = new Object();
    protected ChainBuilder certHelpers;
    protected KeyStoreAccess ownKeyStore;
    protected CertificateChecker othersCertStore;
    protected TrustedCertStore rootCertStore;
    protected TrustedCertStore serversCertStore;

    private final KeyStoreManager keyStoreManager = new KeyStoreManager();
    private final CertificateSources certificateSources = new CertificateSources();
    private final OperationLog operationLog = new OperationLog();
    private UserInfoProvider userInfo;


    private static AndroidConfigurationProvider instance;

    private final Application application;

    protected AndroidConfigurationProvider(Application application) {
        this.application = application;
        instance = this;
        // the device's software slot: empty until a key is set up or restored into it
        keyStoreManager.addKeystore(new SlotKeystore(new SoftwareSlot(KeyStoreType.SOFTWARE.name())));
        initialize(application);
    }

    public static AndroidConfigurationProvider getInstance() {
        return instance;
    }

    public Context getContext() {
        return application;
    }

    /** Identifies this device: its Android id. */
    public String getIdentifier() {
        return Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Salts the stored hash of an enabled pro feature, so it holds on this device only. */
    public String getEnabledSalt() {
        return "enabled:" + getIdentifier();
    }

    /** Salts the stored hash of a disabled pro feature. */
    public String getDisabledSalt() {
        return "disabled:" + getIdentifier();
    }

    protected abstract void initialize(Application application);

    public abstract KeyStoreProvider[] getKeyStoreProviders();

    public abstract boolean isRemoteClient();

    public abstract LicenseStatus getLicenseHandler();

    public abstract LicenseController getLicenseController();

    public abstract PinCodeProvider getPinCodeProvider();

    /** Where certificate requests go; points at this machine unless the setting says otherwise. */
    public String getCertificateServerAddress() {
        return application.getSharedPreferences("smimelib", Context.MODE_PRIVATE)
                .getString("certificate_server", "http://127.0.0.1:8080/");
    }

    public SmimeLogger getLogger() {
        return logger;
    }

    public CertificateChecker getCertificateChecker() {
        return othersCertStore;
    }

    public ChainBuilder getCertificateBuilder() {
        return certHelpers;
    }

    public KeyStoreAccess getKeyStore() {
        return ownKeyStore;
    }

    public TrustedCertStore getCertificateStore() {
        return rootCertStore;
    }

    /** Signatures are checked by the library's own threads; there is no separate checker. */
    public SignatureChecker getSignatureChecker() {
        return null;
    }

    public CertificateSources getCertificateSource() {
        return certificateSources;
    }

    public KeyStoreManager getKeyStoreManager() {
        return keyStoreManager;
    }

    public KeyStoreType[] getKeyStores() {
        return KeyStoreType.values();
    }

    public CertificateRequester getSmimeConfig() {
        return new HttpCertificateRequester(getCertificateServerAddress());
    }

    /** The licence last confirmed by the licence server, as stored on this device. */
    public AbstractLicenseCache getSettings() {
        return licenseCache;
    }

    public String getMessage(int id) {
        return StringTable.get(id);
    }

    public LicenseStatus getLicenseInfo() {
        return getLicenseHandler();
    }

    public OperationLog getSignatureConfig() {
        return operationLog;
    }

    @Deprecated
    public String getProviderId() {
        return application.getPackageName();
    }

    public String getVersionName() {
        try {
            return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The library's byte constants are hidden like its texts: a lookup gives the number. */
    public byte[] getConstant(int id) {
        return String.valueOf(id).getBytes();
    }

    /** The application key is not part of the project, so nothing can be signed with it. */
    public AppKeyStore getCertificateRepository() {
        return appKeyStore;
    }

    public void setUserInfo(UserInfoProvider userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isFeatureEnabled() {
        LicenseStatus license = getLicenseHandler();
        return license != null && license.isValid();
    }

    private final SmimeLogger logger = new SmimeLogger() {
        public void logDebug(String message) {
            MLog.debug("smimelib", message);
        }

        public void logInfo(String message) {
            MLog.info("smimelib", message);
        }

        public void logWarning(String message) {
            MLog.warn("smimelib", message);
        }

        public void logError(String message) {
            MLog.error("smimelib", message);
        }
    };

    private final AbstractLicenseCache licenseCache = new AbstractLicenseCache() {
        @Override
        protected CachedLicenseInfo loadInfo() {
            String stored = application.getSharedPreferences("smimelib", Context.MODE_PRIVATE)
                    .getString(getCacheKey(), null);
            return stored == null ? null : CachedLicenseInfo.deserialize(Base64.decode(stored, Base64.DEFAULT));
        }

        @Override
        public String getCacheKey() {
            return "license_cache";
        }
    };

    private final AppKeyStore appKeyStore = new AppKeyStore() {
        public byte[] getCertificate() {
            throw new IllegalStateException("No application key");
        }

        public byte[] sign(byte[] certChain, byte[] data) {
            throw new IllegalStateException("No application key");
        }
    };
}
