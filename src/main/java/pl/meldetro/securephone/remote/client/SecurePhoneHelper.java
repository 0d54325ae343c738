package pl.meldetro.securephone.remote.client;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import pl.meldetro.securephone.remote.ClientInfo;

/**
 * Static helpers that open SecurePhone screens through implicit action intents. Each open method
 * first checks that the package is installed; if it is not, only the NoPackageHandler runs.
 */
public class SecurePhoneHelper {

    /**
     *  Checks whether SecurePhone has been installed in the system. Its key store side runs in this
     *  application, so this is the application's own package.
     * @param context Application context
     * @return True, if SecurePhone installed, false otherwise
     */
    public static boolean isSecurePhoneInstalled(Context context) {
        // Only the existence of the package matters, so flags are 0. NameNotFoundException is the
        // sole signal that it is absent.
        boolean installed = false;
        try {
            context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     *  Opens license management activity in the SecurePhone application. If SecurePhone is not installed
     *  the packageHandler callback is invoked to handle this case.
     * @param context Source context
     * @param packageHandler Handler for case that SecurePhone has not been installed on the system.
     * @param clientInfo client identification info
     */
    public static void openClientLicenseManagement(Context context, NoPackageHandler packageHandler,
                                                  ClientInfo clientInfo) {
        // packageHandler is dereferenced only when SecurePhone is missing, so a null handler fails
        // only in that case.
        if (isSecurePhoneInstalled(context)) {
            Intent intent = createClientLicenseIntent(clientInfo);
            // If the installed SecurePhone has no activity for this action, startActivity throws
            // ActivityNotFoundException. It is not caught here.
            context.startActivity(intent);
        } else {
            packageHandler.handleMissingPackage(context);
        }
    }

    /**
     *  Creates intent for opening license management activity in the SecurePhone application.
     *  @param clientInfo client identification info
     *  @return Intent for opening license management activity
     */
    public static Intent createClientLicenseIntent(ClientInfo clientInfo) {
        // No component is set, so the system resolves the action. The receiving activity reads the
        // "client_info" extra key.
        Intent intent = new Intent("pl.meldetro.securephone.lic.ClientLicenseManagementActivity.ACTION_VIEW");
        intent.putExtra("client_info", clientInfo);
        return intent;
    }

    /**
     *  Opens certificate manager activity in the SecurePhone application. If SecurePhone is not installed
     *  the packageHandler callback is invoked to handle this case. In case there is no valid license,
     *  the licenseHandler callback is invoked to handle this case.
     * @param context Source context
     * @param packageHandler Handler for case that SecurePhone has not been installed on the system.
     * @param licenseHandler Handler for case that the certificate manager cannot be open due to invalid license.
     */
    public static void openCertificateManager(Context context, NoPackageHandler packageHandler,
                                              NoLicenseHandler licenseHandler) {
        if (isSecurePhoneInstalled(context)) {
            // The license is checked only after installation is confirmed. hasLicense is decided
            // entirely by the caller's handler.
            if (licenseHandler.hasLicense()) {
                Intent intent = createCertificateManagerIntent();
                context.startActivity(intent);
            } else {
                licenseHandler.handleMissingLicense(context);
            }
        } else {
            packageHandler.handleMissingPackage(context);
        }
    }

    /**
     *  Creates intent for certificate manager in the SecurePhone.
     *  @return Intent for opening certificate manager
     */
    public static Intent createCertificateManagerIntent() {
        // The intent carries no extras; the action alone selects the screen.
        return new Intent("pl.meldetro.securephone.certmanager.SecurePhoneCertificateManagerActivity.ACTION_VIEW");
    }

    /**
     *  Not supported on the client side; always throws.
     *  @param context Source context
     *  @param packageHandler Handler for case that SecurePhone has not been installed on the system
     *  @param licenseHandler Handler for case that there is no valid license
     *  @throws UnsupportedOperationException always
     */
    public static void openUnsupportedOnClient(Context context, NoPackageHandler packageHandler,
                                               NoLicenseHandler licenseHandler, byte[] encodedCertificate,
                                               String email) {
        // Always throws, whatever the arguments.
        throw new UnsupportedOperationException("Implement this if called from client side");
    }

    /**
     *  Opens new slot dialog in the SecurePhone application. If SecurePhone is not installed
     *  the packageHandler callback is triggered to handle this case.
     * @param context Source context
     * @param userEmailAddress Email address passed to the dialog, may be null
     * @param packageHandler Handler for case that SecurePhone has not been installed on the system.
     * @param licenseHandler Handler for case that the dialog cannot be open due to invalid license.
     */
    public static void openAddNewSlot(Context context, String userEmailAddress, NoPackageHandler packageHandler,
                                      NoLicenseHandler licenseHandler) {
        if (isSecurePhoneInstalled(context)) {
            if (licenseHandler.hasLicense()) {
                Intent intent = createAddNewSlotIntent(userEmailAddress);
                context.startActivity(intent);
            } else {
                licenseHandler.handleMissingLicense(context);
            }
        } else {
            packageHandler.handleMissingPackage(context);
        }
    }

    /**
     *  Creates intent opening Add New Slot dialog in the SecurePhone.
     *  @return Intent for opening Add New Slot dialog
     */
    public static Intent createAddNewSlotIntent(String userEmailAddress) {
        Intent intent = new Intent("pl.meldetro.securephone.ui.AddNewSlotActivity.ACTION_VIEW");
        // When the email address is null the extra is left out entirely, not stored as null.
        if (userEmailAddress != null) {
            intent.putExtra("email_address", userEmailAddress);
        }
        return intent;
    }

    /**
     *  Display certificate details dialog in SecurePhone application.
     * @param context Source context
     * @param packageHandler Handler for case that SecurePhone has not been installed on the system
     * @param encodedCertificate Certificate to display
     */
    public static void showCertificateDetails(Context context, NoPackageHandler packageHandler,
                                              byte[] encodedCertificate) {
        // Same as showCertificateDetailsWithFlag with alreadyImported set to false.
        showCertificateDetailsWithFlag(context, packageHandler, encodedCertificate, false);
    }

    /**
     *  Display certificate details dialog in SecurePhone application.
     * @param context Source context
     * @param packageHandler Handler for case that SecurePhone has not been installed on the system
     * @param encodedCertificate Certificate to display
     * @param alreadyImported Indicate, if the certificate has already been imported in the SecurePhone
     */
    public static void showCertificateDetailsWithFlag(Context context, NoPackageHandler packageHandler,
                                                      byte[] encodedCertificate, boolean alreadyImported) {
        // The certificate screen needs no license check, unlike the certificate manager and the
        // new-slot dialog.
        if (isSecurePhoneInstalled(context)) {
            Intent intent = createCertificateDetailsIntent(encodedCertificate, alreadyImported);
            context.startActivity(intent);
        } else {
            packageHandler.handleMissingPackage(context);
        }
    }

    /**
     *  Creates intent opening Certificate Details dialog in the SecurePhone.
     * @param encodedCertificate Encoded certificate
     * @param alreadyImported Flag indicating whether the certificate has been already imported
     * @return Intent for opening certificate details dialog
     */
    public static Intent createCertificateDetailsIntent(byte[] encodedCertificate, boolean alreadyImported) {
        Intent intent = new Intent("pl.meldetro.securephone.android.activity.CertificateDetailsActivity.ACTION_VIEW");
        // The receiver reads these exact extra keys, including the one prefixed for securebrowser.
        intent.putExtra("pl.meldetro.securebrowser.EXTRA_CERT_ENCODED", encodedCertificate);
        intent.putExtra("already_imported", alreadyImported);
        return intent;
    }

    /**
     *  Handles the case that SecurePhone is not installed, typically by offering to install it.
     */
    public interface NoPackageHandler {
        public void handleMissingPackage(Context sourceContext);
    }

    /**
     *  Classes implementing this interface are responsible for actions taken
     *  when there is no valid license. UI will be typically
     *  displayed to inform user about the missing license.
     *
     */
    public interface NoLicenseHandler {
        /**
         * Called on the caller side before any license-gated screen is opened. False routes the
         * request to handleMissingLicense.
         */
        public boolean hasLicense();

        public void handleMissingLicense(Context sourceContext);
    }

    /**
     *  This class implements NoLicense handler doing nothing.
     *
     */
    public static class NoOpNoLicenseHandler implements NoLicenseHandler {

        @Override
        public boolean hasLicense() {
            return false;
        }

        @Override
        public void handleMissingLicense(Context sourceContext) {
            // Nothing to do here!
        }

    }
}
