package pl.meldetro.securephone.android;

import android.app.Application;
import android.content.Context;
import android.provider.Settings;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreProvider;
import pl.meldetro.smimelib.crypto.keystore.PinCodeProvider;
import pl.meldetro.smimelib.license.LicenseStatus;

/**
 * What the S/MIME side needs from the running application: its context, the device identifier,
 * the key stores and the licence. The one instance is made when the application starts.
 */
public abstract class AndroidConfigurationProvider {

    private static AndroidConfigurationProvider instance;

    private final Application application;

    protected AndroidConfigurationProvider(Application application) {
        this.application = application;
        instance = this;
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
}
